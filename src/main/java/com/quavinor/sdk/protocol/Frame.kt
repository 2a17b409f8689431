/*
 * Builds and checks fixed 16-byte command frames. build puts the command at byte 0 and up to 14
 * payload bytes after it, leaves any unused bytes zero, and writes an 8-bit sum of bytes 0..14 at
 * byte 15, which isValid recomputes.
 */
package com.quavinor.sdk.protocol

object Frame {
    const val SIZE = 16

    /** Build a 16-byte command frame: cmd, payload (<=14 bytes), zero-pad, cksum. */
    fun build(cmd: Int, vararg payload: Int): ByteArray {
        require(payload.size <= 14) { "payload max 14 bytes, got ${payload.size}" }
        val f = ByteArray(SIZE)
        f[0] = (cmd and 0xFF).toByte()
        payload.forEachIndexed { i, b -> f[1 + i] = (b and 0xFF).toByte() } // trailing = 0
        // Example: cmd 0x07 with payload 0x01 sums to 0x08.
        f[15] = (checksum(f) and 0xFF).toByte()
        return f
    }

    /** sum(frame[0..14]) and 0xFF — frame[15] is not included. */
    fun checksum(frame: ByteArray): Int {
        var sum = 0
        for (i in 0 until 15) sum += (frame[i].toInt() and 0xFF)
        return sum and 0xFF
    }

    fun isValid(frame: ByteArray): Boolean =
        frame.size == SIZE && (frame[15].toInt() and 0xFF) == checksum(frame)

    fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
