package com.quavinor.sdk.protocol

/**
 * Pure SpO2 bulk decoder — no Android/BLE dependency.
 *
 * ```
 * packet = [3-byte header] + record*N
 * record = [yy][mm][dd][HH][MM][SS] (BCD) [spo2] ...   (10 bytes)
 * ```
 */
object Spo2Decoder {
    private const val REC = 10
    private const val HEADER = 3
    private const val SPO2_OFF = 6

    /** Decode one BCD byte to an int (`0x26` -> 26). */
    fun bcd(b: Byte): Int {
        // Masking stops a negative byte from sign-extending before the nibbles are split.
        val v = b.toInt() and 0xFF
        return (v ushr 4) * 10 + (v and 0x0F)
    }

    /** True when this is the last packet (0xFF terminator, or short packet). */
    fun isLastPage(packet: ByteArray): Boolean =
        packet.size < HEADER + REC ||
            (packet[packet.size - 1].toInt() and 0xFF) == 0xFF

    /**
     * Parse one sync-reply packet into samples. Records with an implausible
     * SpO2 (filler) are skipped when [plausibleOnly] is true.
     */
    fun parsePage(packet: ByteArray, plausibleOnly: Boolean = true): List<Spo2Sample> {
        val out = mutableListOf<Spo2Sample>()
        if (packet.size < HEADER + REC) return out
        // Rounds down, so a trailing partial record is ignored: a 25-byte packet gives (25 - 3) /
        // 10 = 2 records.
        val n = (packet.size - HEADER) / REC
        for (i in 0 until n) {
            // Records follow the 3-byte header back to back, each 10 bytes wide.
            val off = HEADER + i * REC
            // Bounds-check the SpO2 byte (a malformed packet may end mid-record).
            if (off + SPO2_OFF >= packet.size) break
            val r = Spo2Sample(
                year = bcd(packet[off]) + 2000,
                month = bcd(packet[off + 1]),
                day = bcd(packet[off + 2]),
                hour = bcd(packet[off + 3]),
                minute = bcd(packet[off + 4]),
                second = bcd(packet[off + 5]),
                spo2 = packet[off + SPO2_OFF].toInt() and 0xFF,
            )
            // With plausibleOnly false, filler readings are returned too.
            if (!plausibleOnly || r.isPlausible) out.add(r)
        }
        return out
    }
}
