/*
 * Decodes each notification frame by its first byte and passes the result to one FrameSink
 * callback. When a decoder returns null, or no command matches and the frame is not a dense PPG
 * packet, the frame goes to onRawFrame instead. ECG capture runs between beginEcg and endEcg.
 * While capture is on, 0x07 frames bypass the command table, and their sequence numbers are
 * compared to count lost packets. Every public method is synchronized, so the counters and
 * sequence state change under one lock.
 */
package com.quavinor.sdk.android

import com.quavinor.sdk.protocol.ActivityDecoder
import com.quavinor.sdk.protocol.BatteryDecoder
import com.quavinor.sdk.protocol.EcgDecoder
import com.quavinor.sdk.protocol.HrDecoder
import com.quavinor.sdk.protocol.HrvDecoder
import com.quavinor.sdk.protocol.MeasurementDecoder
import com.quavinor.sdk.protocol.PpgDecoder
import com.quavinor.sdk.protocol.SleepDecoder
import com.quavinor.sdk.protocol.Spo2Decoder
import com.quavinor.sdk.protocol.TempDecoder

/**
 * Routes a raw notification frame to the right [FrameSink] callback by byte[0].
 * Owns ECG sequence-gap tracking (capturingEcg/droppedFrames).
 */
class FrameDispatcher(private val sink: FrameSink) {

    private var capturingEcg = false
    /**
     * A value of -1 means no ECG packet has arrived since beginEcg, so the first packet adds no
     * gap.
     */
    private var lastSeq = -1
    var droppedFrames = 0L
        private set
    var totalFrames = 0L
        private set

    @Synchronized fun beginEcg() { capturingEcg = true; lastSeq = -1 }
    @Synchronized fun endEcg() { capturingEcg = false }

    @Synchronized
    fun onFrame(raw: ByteArray) {
        // Empty frames are ignored and are not counted in totalFrames.
        if (raw.isEmpty()) return
        totalFrames++
        val cmd = raw[0].toInt() and 0xFF

        // A 0x07 frame that is shorter, or that arrives outside capture, falls through to the
        // when, which has no 0x07 branch.
        if (capturingEcg && cmd == 0x07 && raw.size >= 244) {
            // A packet that fails to parse is dropped silently: lastSeq stays unchanged and no
            // callback fires.
            val p = EcgDecoder.parsePacket(raw) ?: return
            if (lastSeq >= 0) {
                // The sequence wraps at 256. For example, lastSeq 254 and seq 1 give
                // (1-254+256)%256-1 = 2 dropped, while a repeated seq gives -1 and is not counted.
                val gap = (p.seq - lastSeq + 256) % 256 - 1
                if (gap > 0) droppedFrames += gap
            }
            lastSeq = p.seq
            sink.onEcgPacket(p)
            return
        }

        when (cmd) {
            0x66 -> sink.onSpo2(Spo2Decoder.parsePage(raw))
            0x6B -> {
                val record = SleepDecoder.parseRecord(raw)
                if (record != null) sink.onSleep(record) else sink.onRawFrame(raw)
            }
            0x13 -> {
                val level = BatteryDecoder.parse(raw)
                if (level != null) sink.onBattery(level) else sink.onRawFrame(raw)
            }
            0x54 -> sink.onDynamicHr(HrDecoder.parseDynamic(raw))
            0x55 -> sink.onRestingHr(HrDecoder.parseResting(raw))
            0x09 -> {
                val snap = ActivityDecoder.parse(raw)
                if (snap != null) sink.onActivity(snap) else sink.onRawFrame(raw)
            }
            0x62 -> sink.onTemp(TempDecoder.parse(raw))
            0x56 -> sink.onHrv(HrvDecoder.parse(raw))
            0x28 -> {
                val m = MeasurementDecoder.parse(raw)
                if (m != null) sink.onMeasurement(m) else sink.onRawFrame(raw)
            }
            else -> {
                if (PpgDecoder.isDensePacket(raw)) sink.onPpg(PpgDecoder.parsePacket(raw))
                else sink.onRawFrame(raw)
            }
        }
    }
}
