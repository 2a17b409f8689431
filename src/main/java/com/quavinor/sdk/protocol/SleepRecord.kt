/*
 * Holds a decoded sleep record's start time and stage list; tally() counts the entries for each
 * stage into a SleepStages.
 */
package com.quavinor.sdk.protocol

/** One decoded sleep record. */
data class SleepRecord(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val stages: List<SleepStage>,
    val level: List<Int> = emptyList(),
    val activity: List<Int> = emptyList(),
) {
    fun tally(): SleepStages {
        var d = 0; var l = 0; var r = 0; var a = 0
        // The when covers all four stages, so each entry is counted once; an empty stages list
        // gives all zeros.
        for (s in stages) when (s) {
            SleepStage.DEEP -> d++
            SleepStage.LIGHT -> l++
            SleepStage.REM -> r++
            SleepStage.AWAKE -> a++
        }
        return SleepStages(d, l, r, a)
    }
}
