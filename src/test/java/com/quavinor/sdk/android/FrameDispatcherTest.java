/*
 * Feeds hand-built frames into a FrameDispatcher whose FrameSink writes each callback into got as
 * a short string, then compares that list in order. The first test checks routing by command byte
 * and length, the fallback to onRawFrame, and the frame total. The second checks that 0x07 packets
 * are decoded as ECG only between beginEcg and endEcg, and how missing sequence numbers are
 * counted when the sequence byte wraps. JUnit makes a new instance for each test, so got and d
 * start empty each time.
 */
package com.quavinor.sdk.android;

import static org.junit.Assert.*;

import com.quavinor.sdk.protocol.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** FrameDispatcher routing and ECG sequence-gap counting (job 21). */
public class FrameDispatcherTest {
    final List<String> got = new ArrayList<>();
    /**
     * Each callback records its kind and one count or field of the decoded object, so the
     * assertions check routing and decoded size, not full content.
     */
    final FrameDispatcher d = new FrameDispatcher(new FrameSink() {
        public void onBattery(int level) { got.add("battery " + level); }
        public void onDynamicHr(DynamicHrPage p) { got.add("hr " + p.getRecords().size()); }
        public void onRestingHr(RestingHrPage p) { got.add("resting " + p.getReadings().size()); }
        public void onSpo2(List<Spo2Sample> s) { got.add("spo2 " + s.size()); }
        public void onSleep(SleepRecord r) { got.add("sleep " + r.getStages().size()); }
        public void onTemp(TempPage p) { got.add("temp " + p.getReadings().size()); }
        public void onHrv(HrvPage p) { got.add("hrv " + p.getReadings().size()); }
        public void onActivity(ActivitySnapshot s) { got.add("activity " + s.getSteps()); }
        public void onMeasurement(SpotMeasurement m) { got.add("measure " + m.getHeartRate()); }
        public void onPpg(int[] s) { got.add("ppg " + s.length); }
        public void onEcgPacket(EcgPacket p) { got.add("ecg " + p.getSeq()); }
        // Records the command byte in hex and the length, for example "raw 6b/10".
        public void onRawFrame(byte[] raw) { got.add("raw " + Integer.toHexString(raw[0] & 0xFF) + "/" + raw.length); }
    });

    /**
     * Byte 0 is the command, the head values follow from byte 1, and the rest stay zero; len must
     * exceed head.length.
     */
    static byte[] frame(int cmd, int len, int... head) {
        byte[] f = new byte[len];
        f[0] = (byte) cmd;
        for (int i = 0; i < head.length; i++) f[1 + i] = (byte) head[i];
        return f;
    }

    /**
     * Command 0x07, sequence number in byte 1, and every byte from 2 onward set to 0x08.
     */
    static byte[] ecg(int seq, int len) {
        byte[] f = frame(0x07, len, seq);
        Arrays.fill(f, 2, len, (byte) 0x08);
        return f;
    }

    @Test
    public void everyFrameKindReachesItsCallbackAndUndecodableOnesGoRaw() {
        byte[] spo2 = frame(0x66, 13);
        // Setting byte 9 gives the single sample expected as "spo2 1".
        spo2[9] = 98;
        d.onFrame(spo2);
        d.onFrame(frame(0x6B, 11, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x12));
        // One byte shorter than the sleep frame above, so it goes raw.
        d.onFrame(frame(0x6B, 10));
        d.onFrame(frame(0x13, 2, 55));
        // A battery level of 101 is rejected and goes raw, while 55 is delivered.
        d.onFrame(frame(0x13, 2, 101));
        d.onFrame(frame(0x54, 48));
        d.onFrame(frame(0x55, 10));
        d.onFrame(frame(0x09, 25, 7));
        // 24 bytes is too short for an activity snapshot, while 25 decodes.
        d.onFrame(frame(0x09, 24, 7));
        d.onFrame(frame(0x62, 22));
        d.onFrame(frame(0x56, 15));
        d.onFrame(frame(0x28, 8, 1, 66));
        // The same 0x28 frame with 4 in byte 1 instead of 1 goes raw.
        d.onFrame(frame(0x28, 8, 4, 66));
        d.onFrame(frame(0x3A, 11));
        d.onFrame(frame(0x3A, 6));
        d.onFrame(frame(0x99, 3));
        d.onFrame(ecg(1, 244));          // not capturing: 0x07 is no PPG packet, so raw
        // An empty frame produces no callback and is not counted.
        d.onFrame(new byte[0]);
        assertEquals(Arrays.asList("spo2 1", "sleep 2", "raw 6b/10", "battery 55", "raw 13/2", "hr 2",
                "resting 1", "activity 7", "raw 9/24", "temp 2", "hrv 1", "measure 66", "raw 28/8",
                "ppg 2", "raw 3a/6", "raw 99/3", "raw 7/244"), got);
        // There are 18 onFrame calls; every one except the empty frame is counted.
        assertEquals(17, d.getTotalFrames());
    }

    @Test
    public void ecgPacketsCountOnlyWhileCapturingAndGapsWrapAt256() {
        d.beginEcg();
        d.onFrame(ecg(254, 243));        // too short for ECG
        d.onFrame(ecg(254, 244));
        d.onFrame(ecg(1, 244));          // 255 and 0 missing
        d.onFrame(ecg(1, 244));          // repeated: no gap
        d.onFrame(ecg(2, 244));
        // The wrap from 254 to 1 counts 255 and 0; the repeat, the step to 2 and the short frame
        // add nothing.
        assertEquals(2, d.getDroppedFrames());
        d.endEcg();
        // After endEcg, 0x07 packets go raw again.
        d.onFrame(ecg(9, 244));
        d.beginEcg();
        d.onFrame(ecg(100, 244));        // a new capture is not measured against the last one
        assertEquals(2, d.getDroppedFrames());
        assertEquals(Arrays.asList("raw 7/243", "ecg 254", "ecg 1", "ecg 1", "ecg 2", "raw 7/244", "ecg 100"), got);
    }
}
