package com.quavinor.sdk.protocol

/** One page of body-temperature readings. */
data class TempPage(val readings: List<TempReading>, val isEnd: Boolean)
