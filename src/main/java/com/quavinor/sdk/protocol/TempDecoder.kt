/*
 * Splits a byte buffer into 11-byte records and decodes each record's BCD time and little-endian
 * tenths into a TempReading. It then returns the readings in a TempPage with an end flag.
 */
package com.quavinor.sdk.protocol

/**
 * Pure body-temperature decoder — no Android/BLE dependency.
 *
 * Record layout (11B): [00-02]HDR [03-08]TIME BCD [09-10]TEMP u16 LE
 *   temperature °C = value / 10
 */
object TempDecoder {
    private const val RECORD = 11

    private fun bcd(b: Byte): Int {
        val v = b.toInt() and 0xFF
        return (v ushr 4) * 10 + (v and 0x0F)
    }

    private fun isEnd(raw: ByteArray): Boolean =
        raw.isEmpty() || (raw[raw.size - 1].toInt() and 0xFF) == 0xFF

    fun parse(raw: ByteArray): TempPage {
        val n = raw.size / RECORD
        val out = ArrayList<TempReading>(n)
        for (i in 0 until n) {
            val off = i * RECORD
            // Adds the high byte times 256 to the low byte, then scales by 0.1, so bytes 0x6D,
            // 0x01 give 365 and then 36.5.
            val temp = ((raw[off + 9].toInt() and 0xFF) +
                (raw[off + 10].toInt() and 0xFF) * 256) * 0.1
            out += TempReading(
                year = bcd(raw[off + 3]) + 2000,
                month = bcd(raw[off + 4]),
                day = bcd(raw[off + 5]),
                hour = bcd(raw[off + 6]),
                minute = bcd(raw[off + 7]),
                second = bcd(raw[off + 8]),
                temperatureC = temp,
            )
        }
        // A buffer holding no whole record, or whose last byte is 0xFF, is treated as the final
        // page.
        return TempPage(out, n == 0 || isEnd(raw))
    }
}
