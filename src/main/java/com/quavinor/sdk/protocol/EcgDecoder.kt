package com.quavinor.sdk.protocol

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Decode ECG bulk data từ lệnh 0x07.
 *
 * Mỗi packet 244 byte: [0]=0x07, [1]=seq, [2..243]=121 mẫu 16-bit
 * little-endian. Sampling mặc định 128 Hz.
 */
object EcgDecoder {

    const val FS = 128
    private const val PACKET_LEN = 244
    private const val HEADER = 2
    private const val ECG_CMD = 0x07

    /** Parse 1 packet thô → (seq, các mẫu 16-bit). Trả null nếu sai. */
    fun parsePacket(raw: ByteArray): EcgPacket? {
        if (raw.size < PACKET_LEN) return null
        if ((raw[0].toInt() and 0xFF) != ECG_CMD) return null
        val seq = raw[1].toInt() and 0xFF
        // (244 - 2) / 2 = 121 samples; a longer packet yields more samples, and an odd trailing
        // byte is dropped.
        val n = (raw.size - HEADER) / 2
        val samples = IntArray(n) { i ->
            val lo = raw[HEADER + 2 * i].toInt() and 0xFF
            val hi = raw[HEADER + 2 * i + 1].toInt() and 0xFF
            (hi shl 8) or lo
        }
        return EcgPacket(seq, samples)
    }

    /**
     * Ghép các packet đã parse thành waveform 1D.
     *
     * Sắp theo seq (không dấu).
     * Lấp sample ngoài khoảng (<=100 hoặc >=65000) bằng trung vị.
     */
    fun rebuildWaveform(packets: List<EcgPacket>): IntArray {
        // Stable sort, so packets with the same seq keep their input order.
        val ordered = packets.sortedBy { it.seq }
        val wave = ArrayList<Int>(ordered.size * 121)
        for (p in ordered) for (s in p.samples) wave.add(s)
        val arr = wave.toIntArray()

        // Lấp sample rác bằng trung vị của các sample "khoẻ".
        val valid = arr.filter { it in 101..64999 }
        if (valid.isNotEmpty()) {
            // The upper median is taken for even counts: with 4 valid values this is index 2. If
            // no sample is in range, the wave is returned unchanged.
            val med = valid.sorted()[valid.size / 2]
            for (i in arr.indices) if (arr[i] <= 100 || arr[i] >= 65000) arr[i] = med
        }
        return arr
    }

    /**
     * Gộp cả pipeline: nhận danh sách packet thô, trả kết quả cuối.
     * [rawPackets] = list byte[244], thứ tự bất kỳ.
     */
    fun decode(rawPackets: List<ByteArray>, fs: Int = FS): EcgResult? {
        val packets = rawPackets.mapNotNull { parsePacket(it) }
        if (packets.isEmpty()) return null
        return analyze(rebuildWaveform(packets), fs)
    }

    /**
     * Phân tích waveform 1D → nhịp tim, HRV, cờ rối loạn nhịp.
     * Dùng Pan-Tompkins đơn giản. KHÔNG chẩn đoán AF một mình.
     */
    fun analyze(x: IntArray, fs: Int = FS): EcgResult? {
        // At least 5 seconds of samples are needed, so 640 at 128 Hz.
        if (x.size < fs * 5) return null

        val f = bandpass(DoubleArray(x.size) { x[it].toDouble() }, fs)

        // Đạo hàm → bình phương → tích phân (Pan-Tompkins).
        val sq = DoubleArray(f.size) { i ->
            if (i == 0) 0.0 else {
                val d = f[i] - f[i - 1]; d * d
            }
        }
        // At 128 Hz this is 0.10 * 128 = 12.8, truncated to 12 samples.
        val win = (0.10 * fs).toInt().coerceAtLeast(1)
        val integ = movingAvg(sq, win)

        val mean = integ.average()
        val sd = std(integ, mean)
        val thr = mean + 0.6 * sd
        // At 128 Hz this is 44 samples (about 344 ms), so peaks closer than that are merged, which
        // caps detection near 174 bpm.
        val minGap = (0.35 * fs).toInt()

        val peaks = findPeaks(integ, thr, minGap)
        if (peaks.size < 4) {
            return EcgResult(x, fs, null, null, peaks.size, false, 0.0)
        }

        // RR interval (ms) + bỏ ngoại lai sinh lý + bỏ ngoại lai bởi trung vị.
        val rr = peaks.zipWithNext { a, b -> (b - a).toDouble() / fs * 1000.0 }
            .filter { it in 300.0..2000.0 }
        if (rr.size < 3) return EcgResult(x, fs, null, null, peaks.size, false, 0.0)
        val med = rr.sorted()[rr.size / 2]
        val rrF = rr.filter { it in 0.7 * med..1.3 * med }
        if (rrF.size < 3) return EcgResult(x, fs, null, null, peaks.size, false, 0.0)

        // A median RR of 800 ms gives 60000 / 800 = 75 bpm.
        val hr = (60000.0 / rrF.sorted()[rrF.size / 2]).toInt()
        // RMSSD tính trên RR đã lọc ngoại lai.
        val rmssd = sqrt(rrF.zipWithNext { a, b -> (b - a) * (b - a) }.average())

        // Rối loạn nhịp: CHỈ dùng RR đã lọc ngoại lai (rrF).
        val rrMean = rrF.average()
        val cv = std(rrF.toDoubleArray(), rrMean) / rrMean
        // This is the share of beat-to-beat gaps that survived both RR filters, e.g. 18 kept of 20
        // gaps gives 0.9.
        val quality = (rrF.size.toDouble() / max(1, peaks.size - 1)).coerceIn(0.0, 1.0)
        // All four conditions must hold, so short or noisy recordings are never flagged.
        val irregular = quality >= 0.85 && cv > 0.22 && rmssd > 110 && rrF.size > 25

        return EcgResult(x, fs, hr, rmssd, peaks.size, irregular, quality)
    }

    // --- các bước signal processing phụ ---

    private fun bandpass(x: DoubleArray, fs: Int): DoubleArray {
        // High-pass 1 cực (~5 Hz), rồi low-pass 1 cực (~20 Hz).
        val mean = x.average()
        val centered = DoubleArray(x.size) { x[it] - mean }
        val hp = onePoleHighpass(centered, 5.0, fs)
        return onePoleLowpass(hp, 20.0, fs)
    }

    private fun onePoleHighpass(x: DoubleArray, cutoff: Double, fs: Int): DoubleArray {
        val rc = 1.0 / (2.0 * PI * cutoff)
        val dt = 1.0 / fs
        // At 128 Hz and 5 Hz, rc ≈ 0.0318 and dt ≈ 0.0078, so a ≈ 0.80.
        val a = rc / (rc + dt)
        val y = DoubleArray(x.size)
        for (i in 1 until x.size) y[i] = a * (y[i - 1] + x[i] - x[i - 1])
        return y
    }

    private fun onePoleLowpass(x: DoubleArray, cutoff: Double, fs: Int): DoubleArray {
        val rc = 1.0 / (2.0 * PI * cutoff)
        val dt = 1.0 / fs
        // At 128 Hz and 20 Hz, a ≈ 0.0078 / 0.0158 ≈ 0.50.
        val a = dt / (rc + dt)
        val y = DoubleArray(x.size)
        for (i in 1 until x.size) y[i] = y[i - 1] + a * (x[i] - y[i - 1])
        return y
    }

    private fun movingAvg(x: DoubleArray, win: Int): DoubleArray {
        val y = DoubleArray(x.size)
        var acc = 0.0
        for (i in x.indices) {
            acc += x[i]
            if (i >= win) acc -= x[i - win]
            // The first win outputs divide by the count seen so far, so the start is not scaled
            // down.
            y[i] = acc / min(i + 1, win)
        }
        return y
    }

    private fun findPeaks(x: DoubleArray, thr: Double, minGap: Int): List<Int> {
        val peaks = mutableListOf<Int>()
        // Starting at -minGap lets the first qualifying sample pass the gap check.
        var last = -minGap
        for (i in 1 until x.size - 1) {
            // ">=" on the left and ">" on the right picks the first sample of a flat top.
            if (x[i] > thr && x[i] >= x[i - 1] && x[i] > x[i + 1] && i - last >= minGap) {
                peaks.add(i); last = i
            }
        }
        return peaks
    }

    private fun std(x: DoubleArray, mean: Double): Double =
        if (x.isEmpty()) 0.0 else sqrt(x.sumOf { (it - mean) * (it - mean) } / x.size)
}
