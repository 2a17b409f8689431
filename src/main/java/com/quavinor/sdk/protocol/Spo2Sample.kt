package com.quavinor.sdk.protocol

/** One SpO2 reading. */
data class Spo2Sample(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val spo2: Int,   // percent
) {
    /**
     * Both ends are inclusive, so 70 and 100 count as plausible.
     */
    val isPlausible: Boolean get() = spo2 in 70..100   // below 70 = filler
}
