/*
 * Turns a 0x09 realtime packet into an ActivitySnapshot: parse checks the length and header byte,
 * then reads fixed-offset little-endian fields through readLittleEndian.
 */
package com.quavinor.sdk.protocol

/**
 * Decoder for the 0x09 realtime step/activity packet.
 */
object ActivityDecoder {

    private fun readLittleEndian(raw: ByteArray, off: Int, n: Int): Long {
        var v = 0L
        // Bytes are taken least significant first, and masking with 0xFF stops sign extension; for
        // example, 0x10, 0x27 gives 0x2710 = 10000.
        for (i in 0 until n) v += (raw[off + i].toLong() and 0xFF) shl (8 * i)
        return v
    }

    /** Parse 0x09 realtime step data. Returns null if invalid. */
    fun parse(raw: ByteArray): ActivitySnapshot? {
        // At least 25 bytes are needed because the last field read is at index 24.
        if (raw.size < 25 || raw[0].toInt() and 0xFF != 0x09) return null
        // Little-endian tenths of a degree; for example, 0x6E, 0x01 gives 366 * 0.1 = 36.6.
        val temp = ((raw[22].toInt() and 0xFF) + (raw[23].toInt() and 0xFF) * 256) * 0.1
        return ActivitySnapshot(
            steps = readLittleEndian(raw, 1, 4).toInt(),
            calories = readLittleEndian(raw, 5, 4) / 100.0,
            distance = readLittleEndian(raw, 9, 4) / 100.0,
            activeMinutes = (readLittleEndian(raw, 13, 4) / 60).toInt(),
            exerciseMinutes = readLittleEndian(raw, 17, 4).toInt(),
            heartRate = raw[21].toInt() and 0xFF,
            temperatureC = temp,
            spo2 = raw[24].toInt() and 0xFF,
        )
    }
}
