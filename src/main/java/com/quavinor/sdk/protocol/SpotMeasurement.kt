package com.quavinor.sdk.protocol

/** Spot measurement (HR / SpO2 / HRV / stress / BP). */
data class SpotMeasurement(
    val heartRate: Int,
    val spo2: Int,
    val hrv: Int,
    val stress: Int,
    val bpSystolic: Int,
    val bpDiastolic: Int,
)
