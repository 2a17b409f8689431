package com.quavinor.sdk.protocol

/**
 * Decodes the real-time notification the ring streams during a spot measurement into a
 * [SpotMeasurement]. The frame is `[0x28, kind, b2, b3, b4, b5, b6, b7]` with `kind` in 1..3.
 */
object MeasurementDecoder {
    private fun at(raw: ByteArray, i: Int): Int = raw[i].toInt() and 0xFF

    /** Decode [raw] if it is a `0x28` measurement frame, else `null`. */
    fun parse(raw: ByteArray): SpotMeasurement? {
        // Indices 0..7 are read, so shorter frames or a different command byte give null.
        if (raw.size < 8 || at(raw, 0) != 0x28) return null
        val kind = at(raw, 1)
        // The kind only decides acceptance; it is not stored in the result.
        if (kind !in 1..3) return null
        return SpotMeasurement(
            at(raw, 2),
            at(raw, 3),
            at(raw, 4),
            at(raw, 5),
            at(raw, 6),
            at(raw, 7),
        )
    }
}
