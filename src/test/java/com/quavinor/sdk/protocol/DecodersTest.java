/*
 * Checks each frame decoder on hand-built byte arrays. Byte 0 must hold the decoder's command
 * byte, and fields are read at fixed offsets. Short or mismatched frames give null, an empty
 * result or an end-of-page flag. History pages carry a BCD date and time after three header bytes
 * and are cut into whole records only. A page ends when it holds no whole record or, for the HR
 * and SpO2 pages, when its last byte is 0xFF.
 */
package com.quavinor.sdk.protocol;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The frame decoders' rules (job 21). */
public class DecodersTest {
    /**
     * Zero-filled array of length len with the given leading values, each cut to a byte.
     */
    static byte[] bytes(int len, int... head) {
        byte[] b = new byte[len];
        for (int i = 0; i < head.length; i++) b[i] = (byte) head[i];
        return b;
    }

    static void put(byte[] b, int at, int... v) {
        for (int i = 0; i < v.length; i++) b[at + i] = (byte) v[i];
    }

    @Test
    public void activityIsLittleEndianWithScaledFields() {
        // Little-endian fields from index 1. Steps are 0x03D090 = 250000. Calories are 0x3039 =
        // 12345 hundredths, or 123.45. Distance is 0x03E8 = 1000 hundredths, or 10.0. Active time
        // is 0x0258 = 600, read as 10 minutes. Then come exercise minutes, heart rate, temperature
        // 0x016E = 366 tenths (36.6) and SpO2.
        byte[] raw = bytes(25, 0x09, 0x90, 0xD0, 0x03, 0, 0x39, 0x30, 0, 0, 0xE8, 0x03, 0, 0, 0x58, 0x02, 0, 0, 25, 0, 0, 0,
                72, 0x6E, 0x01, 97);
        ActivitySnapshot s = ActivityDecoder.INSTANCE.parse(raw);
        assertEquals(250000, s.getSteps());
        assertEquals(123.45, s.getCalories(), 1e-9);
        assertEquals(10.0, s.getDistance(), 1e-9);
        assertEquals(10, s.getActiveMinutes());
        assertEquals(25, s.getExerciseMinutes());
        assertEquals(72, s.getHeartRate());
        assertEquals(36.6, s.getTemperatureC(), 1e-9);
        assertEquals(97, s.getSpo2());
        // Both a 24-byte frame and a wrong command byte give null.
        assertNull(ActivityDecoder.INSTANCE.parse(Arrays.copyOf(raw, 24)));
        raw[0] = 0x0A;
        assertNull(ActivityDecoder.INSTANCE.parse(raw));
    }

    @Test
    public void batteryAcceptsOnlyZeroToHundred() {
        // Byte 1 is the level and must be 0..100. A one-byte frame or a command other than 0x13
        // gives null.
        BatteryDecoder b = BatteryDecoder.INSTANCE;
        assertEquals(Integer.valueOf(0), b.parse(bytes(2, 0x13, 0)));
        assertEquals(Integer.valueOf(100), b.parse(bytes(2, 0x13, 100)));
        assertNull(b.parse(bytes(2, 0x13, 101)));
        assertNull(b.parse(bytes(2, 0x13, 0xFF)));
        assertNull(b.parse(bytes(1, 0x13)));
        assertNull(b.parse(bytes(2, 0x12, 50)));
    }

    @Test
    public void hrPagesDecodeWholeRecordsAndEndOnFfOrNoRecord() {
        // A record is 6 BCD time bytes plus 15 bpm bytes, 21 in all, from index 3. Indices 3..23
        // and 24..44 make two records, and byte 47 is the end marker.
        byte[] raw = bytes(48, 0x54);
        put(raw, 3, 0x26, 0x05, 0x17, 0x23, 0x59, 0x30);
        for (int j = 0; j < 15; j++) raw[9 + j] = (byte) (60 + j);
        raw[47] = 0x50;
        DynamicHrPage p = HrDecoder.INSTANCE.parseDynamic(raw);
        assertEquals(2, p.getRecords().size());
        assertFalse(p.isEnd());
        DynamicHrRecord r = p.getRecords().get(0);
        assertEquals(List.of(2026, 5, 17, 23, 59, 30), List.of(r.getYear(), r.getMonth(), r.getDay(), r.getHour(), r.getMinute(), r.getSecond()));
        assertEquals(15, r.getBpm().size());
        assertEquals(Integer.valueOf(60), r.getBpm().get(0));
        assertEquals(Integer.valueOf(74), r.getBpm().get(14));
        raw[47] = (byte) 0xFF;
        assertTrue(HrDecoder.INSTANCE.parseDynamic(raw).isEnd());
        // 30 bytes hold one whole record and no marker, so the page is not ended. 23 bytes hold
        // none, which ends it.
        DynamicHrPage partial = HrDecoder.INSTANCE.parseDynamic(Arrays.copyOf(raw, 30));
        assertEquals(1, partial.getRecords().size());
        assertFalse(partial.isEnd());
        DynamicHrPage none = HrDecoder.INSTANCE.parseDynamic(Arrays.copyOf(raw, 23));
        assertTrue(none.getRecords().isEmpty() && none.isEnd());

        // One resting reading is 6 time bytes and a bpm byte; cut to 9 bytes nothing whole
        // remains, so the page ends.
        byte[] rest = bytes(10, 0x55, 0, 0, 0x26, 0x01, 0x02, 0x03, 0x04, 0x05, 58);
        RestingHrPage rp = HrDecoder.INSTANCE.parseResting(rest);
        assertEquals(58, rp.getReadings().get(0).getBpm());
        assertEquals(2026, rp.getReadings().get(0).getYear());
        assertFalse(rp.isEnd());
        assertTrue(HrDecoder.INSTANCE.parseResting(Arrays.copyOf(rest, 9)).isEnd());
    }

    @Test
    public void hrvTempAndMeasurementFields() {
        // The HRV record runs from index 3 to 14: time, then HRV, vascular age, heart rate,
        // stress, systolic and diastolic. A 14-byte copy ends the page.
        byte[] hrv = bytes(15, 0x56, 0, 0, 0x26, 0x12, 0x31, 0x07, 0x08, 0x09, 45, 38, 70, 30, 120, 80);
        HrvPage hp = HrvDecoder.INSTANCE.parse(hrv);
        HrvReading h = hp.getReadings().get(0);
        assertEquals(List.of(2026, 12, 31, 7, 8, 9, 45, 38, 70, 30, 120, 80), List.of(h.getYear(), h.getMonth(), h.getDay(),
                h.getHour(), h.getMinute(), h.getSecond(), h.getHrv(), h.getVascularAge(), h.getHeartRate(),
                h.getStress(), h.getBpSystolic(), h.getBpDiastolic()));
        assertFalse(hp.isEnd());
        assertTrue(HrvDecoder.INSTANCE.parse(Arrays.copyOf(hrv, 14)).isEnd());

        // Temperatures are 16-bit little-endian tenths: 0x016E = 366 gives 36.6 and 0x016A = 362
        // gives 36.2. A 10-byte copy holds no whole record.
        byte[] temp = bytes(22, 0x62, 0, 0, 0x26, 0x02, 0x28, 0x21, 0x30, 0x45, 0x6E, 0x01);
        put(temp, 20, 0x6A, 0x01);
        TempPage tp = TempDecoder.INSTANCE.parse(temp);
        assertEquals(2, tp.getReadings().size());
        assertEquals(36.6, tp.getReadings().get(0).getTemperatureC(), 1e-9);
        assertEquals(45, tp.getReadings().get(0).getSecond());
        assertEquals(36.2, tp.getReadings().get(1).getTemperatureC(), 1e-9);
        assertFalse(tp.isEnd());
        assertTrue(TempDecoder.INSTANCE.parse(Arrays.copyOf(temp, 10)).isEnd());

        for (int kind = 0; kind <= 4; kind++) {
            // Kinds 1 to 3 yield the six fields from bytes 2..7, while kinds 0 and 4 give null, as
            // does a 7-byte frame.
            SpotMeasurement m = MeasurementDecoder.INSTANCE.parse(bytes(8, 0x28, kind, 72, 98, 45, 30, 120, 80));
            if (kind == 0 || kind == 4) assertNull(m);
            else assertEquals(new SpotMeasurement(72, 98, 45, 30, 120, 80), m);
        }
        assertNull(MeasurementDecoder.INSTANCE.parse(bytes(7, 0x28, 1)));
    }

    @Test
    public void ppgSamplesAreBigEndianSigned32Bit() {
        // Samples from index 3 are big-endian signed 32-bit: 00 01 02 03 gives 0x010203, and 80 00
        // 00 01 gives the negative 0x80000001. The lone trailing byte is dropped. Six bytes hold
        // no whole sample.
        byte[] raw = bytes(12, 0x3A, 0, 0, 0x00, 0x01, 0x02, 0x03, 0x80, 0, 0, 1, 0xAA);
        assertTrue(PpgDecoder.INSTANCE.isDensePacket(raw));
        assertArrayEquals(new int[]{0x010203, 0x80000001}, PpgDecoder.INSTANCE.parsePacket(raw));
        assertFalse(PpgDecoder.INSTANCE.isDensePacket(Arrays.copyOf(raw, 6)));
        assertEquals(0, PpgDecoder.INSTANCE.parsePacket(Arrays.copyOf(raw, 6)).length);
        raw[0] = 0x3B;
        assertFalse(PpgDecoder.INSTANCE.isDensePacket(raw));
    }

    @Test
    public void sleepCombinesLevelAndActivityNibbles() {
        SleepDecoder s = SleepDecoder.INSTANCE;
        // Byte 9 counts level bytes. Each byte gives two nibbles, high first: 0x12 0x30 gives
        // levels 1, 2, 3, 0. Activity nibbles come from index 70 on.
        byte[] raw = bytes(80, 0x6B, 0, 0, 0x26, 0x03, 0x21, 0x23, 0x15, 0x00, 2, 0x12, 0x30);
        put(raw, 70, 0x00, 0x10);
        SleepRecord r = s.parseRecord(raw);
        assertEquals(List.of(2026, 3, 21, 23, 15), List.of(r.getYear(), r.getMonth(), r.getDay(), r.getHour(), r.getMinute()));
        assertEquals(List.of(1, 2, 3, 0), r.getLevel());
        assertEquals(List.of(0, 0, 1, 0), r.getActivity());
        assertEquals(List.of(SleepStage.DEEP, SleepStage.LIGHT, SleepStage.AWAKE, SleepStage.AWAKE), r.getStages());
        assertEquals(new SleepStages(1, 1, 0, 2), r.tally());
        assertEquals(2, r.tally().getSleepMin());

        // Count 200 is capped at 60 bytes, or 120 levels. Activity reads only the 10 bytes from 70
        // to the end, giving 20 entries. An 11-byte copy leaves one level byte (2 stages), and a
        // 10-byte copy leaves none, giving null.
        raw[9] = (byte) 200;                       // capped at 60 bytes; activity clamped to the packet
        r = s.parseRecord(raw);
        assertEquals(120, r.getLevel().size());
        assertEquals(20, r.getActivity().size());
        assertEquals(120, r.getStages().size());
        assertEquals(2, s.parseRecord(Arrays.copyOf(raw, 11)).getStages().size());
        assertNull(s.parseRecord(Arrays.copyOf(raw, 10)));

        assertEquals(SleepStage.AWAKE, s.stageOf(1, 1));
        assertEquals(SleepStage.REM, s.stageOf(0, 3));
        // tally runs to the longer array: {1} with {0, 0} yields one deep and one awake entry.
        assertEquals(new SleepStages(1, 1, 1, 1), s.tally(new int[]{1, 2, 3}, new int[]{0, 0, 0, 5}));
        assertEquals(new SleepStages(1, 0, 0, 1), s.tally(new int[]{1}, new int[]{0, 0}));
        // After trimming, each character is one nibble, and any non-hex character, an inner space
        // included, reads as 0. Null gives an empty array.
        assertArrayEquals(new int[]{1, 10, 15, 0, 0}, s.parseNibbles(" 1aF z "));
        assertEquals(0, s.parseNibbles(null).length);
    }

    @Test
    public void spo2KeepsPlausibleWholeRecords() {
        // Records are 10 bytes from index 3: 6 BCD time bytes, then the SpO2 value. A 12-byte copy
        // holds no whole record.
        byte[] raw = bytes(28, 0x66);
        put(raw, 3, 0x26, 0x05, 0x17, 0x08, 0x30, 0x00, 98);
        put(raw, 13, 0x26, 0x05, 0x17, 0x08, 0x40, 0x00, 0);
        // With true, records whose value falls outside 70..100 are dropped, so the zero reading
        // goes.
        List<Spo2Sample> ok = Spo2Decoder.INSTANCE.parsePage(raw, true);
        assertEquals(List.of(new Spo2Sample(2026, 5, 17, 8, 30, 0, 98)), ok);
        assertEquals(2, Spo2Decoder.INSTANCE.parsePage(raw, false).size());
        assertTrue(Spo2Decoder.INSTANCE.parsePage(Arrays.copyOf(raw, 12), false).isEmpty());
        assertTrue(new Spo2Sample(0, 0, 0, 0, 0, 0, 70).isPlausible());
        assertTrue(new Spo2Sample(0, 0, 0, 0, 0, 0, 100).isPlausible());
        assertFalse(new Spo2Sample(0, 0, 0, 0, 0, 0, 69).isPlausible());
        assertFalse(new Spo2Sample(0, 0, 0, 0, 0, 0, 101).isPlausible());
        assertFalse(Spo2Decoder.INSTANCE.isLastPage(raw));
        assertTrue(Spo2Decoder.INSTANCE.isLastPage(Arrays.copyOf(raw, 12)));
        raw[27] = (byte) 0xFF;
        assertTrue(Spo2Decoder.INSTANCE.isLastPage(raw));
    }
}
