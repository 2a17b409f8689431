package com.quavinor.sdk.protocol

/**
 * 0x54 (Dynamic Heart Rate) history record with its timestamp and BPM samples.
 */
data class DynamicHrRecord(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val bpm: List<Int>
)
