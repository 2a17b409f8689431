/*
 * Decodes an HRV history packet into an HrvPage, reading each 15-byte record's timestamp from BCD
 * bytes 3 to 8 and its values as unsigned bytes 9 to 14.
 */
package com.quavinor.sdk.protocol

object HrvDecoder {

    /**
     * The high nibble gives the tens and the low nibble the units, so 0x24 decodes to 24.
     */
    private fun bcd(b: Byte): Int = ((b.toInt() and 0xFF) shr 4) * 10 + (b.toInt() and 0x0F)
    private fun u(b: Byte): Int = b.toInt() and 0xFF

    private fun isEnd(raw: ByteArray): Boolean = raw.isEmpty() || (raw[raw.size - 1].toInt() and 0xFF) == 0xFF

    private const val RECORD = 15

    fun parse(raw: ByteArray): HrvPage {
        // Trailing bytes short of a full record are ignored, so 32 bytes give 2 records.
        val count = raw.size / RECORD
        val out = ArrayList<HrvReading>(count)
        for (i in 0 until count) {
            val o = i * RECORD
            out += HrvReading(
                year = 2000 + bcd(raw[o + 3]), month = bcd(raw[o + 4]), day = bcd(raw[o + 5]),
                hour = bcd(raw[o + 6]), minute = bcd(raw[o + 7]), second = bcd(raw[o + 8]),
                hrv = u(raw[o + 9]), vascularAge = u(raw[o + 10]), heartRate = u(raw[o + 11]),
                stress = u(raw[o + 12]), bpSystolic = u(raw[o + 13]), bpDiastolic = u(raw[o + 14]),
            )
        }
        // The page is the last one when it has no whole record or the packet ends in 0xFF.
        return HrvPage(out, isEnd = count == 0 || isEnd(raw))
    }
}
