package com.quavinor.sdk.protocol

/**
 * Decoder for the 0x13 battery packet.
 */
object BatteryDecoder {

    /** Returns battery percentage 0..100, or null if invalid. */
    fun parse(raw: ByteArray): Int? {
        if (raw.size < 2 || raw[0].toInt() and 0xFF != 0x13) return null
        val level = raw[1].toInt() and 0xFF
        // Levels above 100 are rejected as invalid, not clamped.
        return if (level in 0..100) level else null
    }
}
