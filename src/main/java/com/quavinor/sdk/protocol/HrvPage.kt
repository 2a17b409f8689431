package com.quavinor.sdk.protocol

/**
 * One HRV history response (decoded by [HrvDecoder]), made of 15-byte [HrvReading] records;
 * [isEnd] marks the last page (no records, or a packet ending in `0xFF`).
 */
data class HrvPage(val readings: List<HrvReading>, val isEnd: Boolean)
