package com.quavinor.sdk.protocol

/**
 * Decodes the sleep record the ring stores.
 *
 * A record is a `0x6B` packet carrying per-slot *sleep level* and *sleep activity* nibbles. Combining
 * the two per slot gives a [SleepStage]; [tally] sums the slots into whole-night totals. The
 * [SleepRecord] carries both the per-slot [stages] and the raw level/activity nibbles.
 */
object SleepDecoder {
    /**
     * Packed BCD: 0x59 gives 59.
     */
    private fun bcd(b: Byte): Int = ((b.toInt() and 0xFF) shr 4) * 10 + (b.toInt() and 0x0F)

    /** Map one slot's (activity, level) to a stage. `activity > 0` is wake; else 1 deep, 2 light, 3 REM, other awake. */
    fun stageOf(activity: Int, level: Int): SleepStage = when {
        // Activity is checked first, so any movement counts as awake whatever the level.
        activity > 0 -> SleepStage.AWAKE
        level == 1 -> SleepStage.DEEP
        level == 2 -> SleepStage.LIGHT
        level == 3 -> SleepStage.REM
        else -> SleepStage.AWAKE
    }

    /** Tally the night into whole-night stage totals from the slotwise [level] + [activity] arrays. */
    fun tally(level: IntArray, activity: IntArray): SleepStages {
        var deep = 0; var light = 0; var rem = 0; var awake = 0
        // The shorter array is padded with 0, so a missing level slot counts as awake.
        for (i in 0 until maxOf(level.size, activity.size)) {
            val a = if (i < activity.size) activity[i] else 0
            val l = if (i < level.size) level[i] else 0
            when (stageOf(a, l)) {
                SleepStage.DEEP -> deep++; SleepStage.LIGHT -> light++
                SleepStage.REM -> rem++; SleepStage.AWAKE -> awake++
            }
        }
        return SleepStages(deep, light, rem, awake)
    }

    /** Parse a `0x6B` sleep packet into a [SleepRecord], or null if it isn't one. */
    fun parseRecord(raw: ByteArray): SleepRecord? {
        if (raw.size < 11 || (raw[0].toInt() and 0xFF) != 0x6B) return null
        // Capped at 60 so the level nibbles (from byte 10) stay below the activity nibbles at byte
        // 70.
        val nBytes = minOf(raw[9].toInt() and 0xFF, 60)
        val level = nibbles(nBytes, raw, 10)
        val activity = nibbles(nBytes, raw, 70)
        // Length follows the level nibbles; slots with no activity nibble are treated as still.
        val stages = List(level.size) { i -> stageOf(if (i < activity.size) activity[i] else 0, level[i]) }
        return SleepRecord(
            year = 2000 + bcd(raw[3]), month = bcd(raw[4]), day = bcd(raw[5]),
            hour = bcd(raw[6]), minute = bcd(raw[7]), second = bcd(raw[8]),
            stages = stages,
            level = level.toList(), activity = activity.toList(),
        )
    }

    /**
     * Unpack [nBytes] bytes of [raw] (from [off]) into 2× that many 4-bit nibbles (high first). The count is
     * **clamped** to the bytes actually present — never read past the packet end.
     */
    private fun nibbles(nBytes: Int, raw: ByteArray, off: Int): IntArray {
        // An offset past the end gives an empty array: 80 bytes, offset 70 and 60 requested yield
        // 10 bytes, so 20 nibbles.
        val avail = minOf(nBytes, maxOf(0, raw.size - off))
        val n = IntArray(avail * 2)
        for (i in 0 until avail) {
            val b = raw[off + i].toInt() and 0xFF
            n[2 * i] = b shr 4
            n[2 * i + 1] = b and 0x0F
        }
        return n
    }

    /**
     * Parse a nibble string (each char 0..9, a..f, A..F = one 4-bit nibble) into an array.
     * Non-hex chars map to 0.
     */
    fun parseNibbles(hex: String?): IntArray {
        if (hex.isNullOrEmpty()) return IntArray(0)
        // Only outer whitespace is trimmed; inner spaces still take a slot and become 0.
        val s = hex.trim()
        val n = IntArray(s.length)
        for (i in s.indices) {
            val c = s[i]
            n[i] = when {
                // Char minus Char is an Int, here the nibble value 0..15.
                c in '0'..'9' -> c - '0'
                c in 'a'..'f' -> c - 'a' + 10
                c in 'A'..'F' -> c - 'A' + 10
                else -> 0
            }
        }
        return n
    }
}
