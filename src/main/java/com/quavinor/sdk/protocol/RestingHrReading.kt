package com.quavinor.sdk.protocol

/**
 * One resting heart-rate history reading: a timestamp and the rate in [bpm].
 */
data class RestingHrReading(
    val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int,
    val bpm: Int
)
