/*
 * Groups per-stage counts; sleepMin sums deep, light and REM but leaves out awake.
 */
package com.quavinor.sdk.protocol

data class SleepStages(val deepMin: Int, val lightMin: Int, val remMin: Int, val awakeMin: Int) {
    val sleepMin: Int get() = deepMin + lightMin + remMin
}
