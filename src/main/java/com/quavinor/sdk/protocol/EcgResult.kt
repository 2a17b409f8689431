package com.quavinor.sdk.protocol

/** Kết quả phân tích 1 chu kỳ đo ECG. */
data class EcgResult(
    val samples: IntArray,           // waveform ADC
    val fs: Int,
    val heartRate: Int?,             // null nếu không đủ nhịp
    val rmssdMs: Double?,
    val beats: Int,
    val rhythmIrregular: Boolean,    // SÀNG LỌC, không phải chẩn đoán AF
    val quality: Double,             // tỉ lệ RR hợp lệ trên tổng nhát
) {
    /**
     * An fs of zero or less gives 0 instead of Infinity or NaN.
     */
    val durationSec: Double get() = if (fs > 0) samples.size.toDouble() / fs else 0.0
}
