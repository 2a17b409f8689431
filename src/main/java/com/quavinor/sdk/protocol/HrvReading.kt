package com.quavinor.sdk.protocol

/**
 * One HRV history reading, decoded by [HrvDecoder]: a timestamp plus HRV, vascular age, heart rate,
 * stress and blood-pressure values.
 */
data class HrvReading(
    val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int,
    val hrv: Int, val vascularAge: Int, val heartRate: Int, val stress: Int,
    val bpSystolic: Int, val bpDiastolic: Int,
)
