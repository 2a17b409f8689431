package com.quavinor.sdk.protocol

/**
 * Decodes the raw PPG packets the ring streams.
 *
 * A dense packet starts with the PPG command byte (`0x3A`); after a 3-byte header the payload is
 * 4 bytes per big-endian 32-bit sample.
 */
object PpgDecoder {
    private const val HEADER = 3
    private const val CMD = 0x3A

    /** `true` if [raw] is a dense PPG packet. */
    fun isDensePacket(raw: ByteArray): Boolean {
        if (raw.size < 7) return false
        val cmd = raw[0].toInt() and 0xFF
        return cmd == CMD
    }

    /** 32-bit raw PPG samples carried in [raw] (big-endian, as on the wire). */
    fun parsePacket(raw: ByteArray): IntArray {
        // Under 7 bytes there is no room for the header plus one sample.
        if (raw.size < 7) return IntArray(0)
        // Bytes past the last full sample are dropped: 11 bytes give (11-3)/4 = 2 samples.
        val n = (raw.size - HEADER) / 4
        val out = IntArray(n)
        for (i in 0 until n) {
            val o = HEADER + i * 4
            // A first byte of 0x80 or more makes the sample a negative Int.
            out[i] = ((raw[o].toInt() and 0xFF) shl 24) or
                ((raw[o + 1].toInt() and 0xFF) shl 16) or
                ((raw[o + 2].toInt() and 0xFF) shl 8) or
                (raw[o + 3].toInt() and 0xFF)
        }
        return out
    }
}
