package com.quavinor.sdk.protocol

/** One activity snapshot emitted by 0x09 realtime packet. */
data class ActivitySnapshot(
    val steps: Int,
    val calories: Double,
    val distance: Double,
    val activeMinutes: Int,
    val exerciseMinutes: Int,
    val heartRate: Int,
    val temperatureC: Double,
    val spo2: Int
)
