package com.quavinor.sdk.protocol

/**
 * One resting heart-rate history response; [isEnd] marks the last page.
 */
data class RestingHrPage(val readings: List<RestingHrReading>, val isEnd: Boolean)
