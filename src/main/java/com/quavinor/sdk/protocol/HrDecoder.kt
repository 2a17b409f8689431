/*
 * Splits history pages into fixed-size records. parseDynamic reads 24-byte records, each with a
 * BCD timestamp at offsets 3..8 and 15 one-byte bpm samples at offsets 9..23. parseResting reads
 * 10-byte records with the same timestamp layout and one bpm byte at offset 9. Bytes after the
 * last whole record are ignored. A page reports isEnd when it holds no whole record or the last
 * byte of raw is 0xFF.
 */
package com.quavinor.sdk.protocol

/** Decoder for dynamic and resting HR history pages. */
object HrDecoder {
    /** Number-of-seconds interval between consecutive dynamic-HR samples. */
    const val SAMPLE_INTERVAL_SEC = 5

    private const val DYNAMIC_RECORD = 24            // bytes per page record
    private const val DYNAMIC_SAMPLES = 15           // HR samples per page record
    private const val RESTING_RECORD = 10            // bytes per page record

    private fun bcd(b: Byte): Int {
        val v = b.toInt() and 0xFF
        // Example: 0x25 yields 2*10 + 5 = 25.
        return (v shr 4) * 10 + (v and 0xF)
    }

    private fun isEnd(raw: ByteArray): Boolean =
        raw.isEmpty() || (raw[raw.size - 1].toInt() and 0xFF) == 0xFF

    fun parseDynamic(raw: ByteArray): DynamicHrPage {
        val n = raw.size / DYNAMIC_RECORD
        val records = ArrayList<DynamicHrRecord>(n)
        for (i in 0 until n) {
            val o = i * DYNAMIC_RECORD
            val bpm = ArrayList<Int>(DYNAMIC_SAMPLES)
            for (j in 0 until DYNAMIC_SAMPLES) bpm.add(raw[o + 9 + j].toInt() and 0xFF)
            // The year byte holds only two BCD digits, so 2000 is added.
            records.add(DynamicHrRecord(
                year = bcd(raw[o + 3]) + 2000, month = bcd(raw[o + 4]), day = bcd(raw[o + 5]),
                hour = bcd(raw[o + 6]), minute = bcd(raw[o + 7]), second = bcd(raw[o + 8]),
                bpm = bpm,
            ))
        }
        return DynamicHrPage(records, isEnd = n == 0 || isEnd(raw))
    }

    fun parseResting(raw: ByteArray): RestingHrPage {
        val n = raw.size / RESTING_RECORD
        val readings = ArrayList<RestingHrReading>(n)
        for (i in 0 until n) {
            val o = i * RESTING_RECORD
            readings.add(RestingHrReading(
                year = bcd(raw[o + 3]) + 2000, month = bcd(raw[o + 4]), day = bcd(raw[o + 5]),
                hour = bcd(raw[o + 6]), minute = bcd(raw[o + 7]), second = bcd(raw[o + 8]),
                bpm = raw[o + 9].toInt() and 0xFF,
            ))
        }
        return RestingHrPage(readings, isEnd = n == 0 || isEnd(raw))
    }
}
