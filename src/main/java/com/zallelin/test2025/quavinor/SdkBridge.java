/*
 * Turns a raw band packet into a map and hands it to a Sink, choosing one of nine emitters by the
 * packet's unsigned first byte. Each emitter decodes the packet with an SDK decoder and
 * stringifies every value. It puts a numeric dataType code, dicData and a dataEnd flag in the map.
 * For one-shot readings, dicData is one map and dataEnd is always true. For history pages, dicData
 * is a list of dated records and dataEnd marks the last page. The sink is called synchronously on
 * the caller's thread.
 */
package com.zallelin.test2025.quavinor;

import com.quavinor.sdk.protocol.ActivityDecoder;
import com.quavinor.sdk.protocol.ActivitySnapshot;
import com.quavinor.sdk.protocol.BatteryDecoder;
import com.quavinor.sdk.protocol.Command;
import com.quavinor.sdk.protocol.DynamicHrPage;
import com.quavinor.sdk.protocol.DynamicHrRecord;
import com.quavinor.sdk.protocol.HrDecoder;
import com.quavinor.sdk.protocol.HrvDecoder;
import com.quavinor.sdk.protocol.HrvPage;
import com.quavinor.sdk.protocol.HrvReading;
import com.quavinor.sdk.protocol.MeasurementDecoder;
import com.quavinor.sdk.protocol.SleepDecoder;
import com.quavinor.sdk.protocol.SleepRecord;
import com.quavinor.sdk.protocol.Spo2Decoder;
import com.quavinor.sdk.protocol.Spo2Sample;
import com.quavinor.sdk.protocol.SpotMeasurement;
import com.quavinor.sdk.protocol.TempDecoder;
import com.quavinor.sdk.protocol.TempPage;
import com.quavinor.sdk.protocol.TempReading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Разбор сырых пакетов браслета декодерами {@code com.quavinor.sdk}.
 * Результат — карта dataType + dicData + dataEnd, передаваемая в {@link Sink}.
 */
public final class SdkBridge {

    private SdkBridge() {
    }

    /** Получатель разобранных карт. */
    public interface Sink {

        /** Карта: dataType, dicData, dataEnd. */
        void dataCallback(Map<String, Object> map);
    }

    /** Разобрать сырой пакет по первому байту (opcode). */
    public static void parse(byte[] raw, Sink sink) {
        // Null or empty packets produce no callback.
        if (raw == null || raw.length == 0) {
            return;
        }
        // Opcodes without a case are dropped without any callback.
        switch (raw[0] & 0xFF) {
            case Command.ENABLE_ACTIVITY:
                emitActivity(raw, sink);
                break;
            case Command.GET_HEART_DATA:
                emitDynamicHr(raw, sink);
                break;
            case Command.OXYGEN:
                emitSpo2History(raw, sink);
                break;
            case Command.READ_TEMP_HISTORY:
                emitTemp(raw, sink);
                break;
            case Command.GET_BATTERY:
                emitBattery(raw, sink);
                break;
            case Command.GET_VERSION:
                emitVersion(raw, sink);
                break;
            case Command.GET_HRV:
                emitHrv(raw, sink);
                break;
            case Command.GET_SLEEP_DETAILED:
                emitSleep(raw, sink);
                break;
            case Command.MEASUREMENT_WITH_TYPE:
                emitMeasurement(raw, sink);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a zero-padded "yyyy.MM.dd HH:mm:ss" string; Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private static String date(int y, int mo, int d, int h, int mi, int s) {
        return String.format(Locale.US, "%04d.%02d.%02d %02d:%02d:%02d", y, mo, d, h, mi, s);
    }

    /**
     * A page counts as the last one when the packet is shorter than one record or its final byte
     * is 0xFF; e.g. with recordLen 13, a 12-byte packet ends the sequence.
     */
    private static boolean isEnd(byte[] raw, int recordLen) {
        return raw.length < recordLen || (raw[raw.length - 1] & 0xFF) == 0xFF;
    }

    /**
     * Snapshot readings give one map with dataEnd always true; if the decoder returns null, no
     * callback is made.
     */
    private static void emitActivity(byte[] raw, Sink sink) {
        ActivitySnapshot a = ActivityDecoder.INSTANCE.parse(raw);
        if (a == null) {
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "23");
        m.put("dataEnd", true);
        Map<String, String> d = new HashMap<>();
        d.put("step", String.valueOf(a.getSteps()));
        d.put("heartRate", String.valueOf(a.getHeartRate()));
        d.put("Blood_oxygen", String.valueOf(a.getSpo2()));
        d.put("calories", String.valueOf(a.getCalories()));
        d.put("distance", String.valueOf(a.getDistance()));
        d.put("TempData", String.valueOf(a.getTemperatureC()));
        m.put("dicData", d);
        sink.dataCallback(m);
    }

    /**
     * Each record's bpm values are averaged after dropping nulls and values outside 25..240; e.g.
     * [70, null, 300, 80] sums to 150 over 2 values and gives 75. Records with no valid value are
     * skipped. The callback still runs with the page's end flag, even when the list is empty.
     */
    private static void emitDynamicHr(byte[] raw, Sink sink) {
        DynamicHrPage page = HrDecoder.INSTANCE.parseDynamic(raw);
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicHrRecord r : page.getRecords()) {
            int sum = 0;
            int n = 0;
            for (Integer b : r.getBpm()) {
                if (b != null && b >= 25 && b <= 240) {
                    sum += b;
                    n++;
                }
            }
            if (n == 0) {
                continue;
            }
            Map<String, String> rec = new HashMap<>();
            rec.put("date", date(r.getYear(), r.getMonth(), r.getDay(), r.getHour(), r.getMinute(), r.getSecond()));
            rec.put("heartRate", String.valueOf(Math.round((float) sum / n)));
            list.add(rec);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "27");
        m.put("dicData", list);
        m.put("dataEnd", page.isEnd());
        sink.dataCallback(m);
    }

    private static void emitSpo2History(byte[] raw, Sink sink) {
        List<Spo2Sample> samples = Spo2Decoder.INSTANCE.parsePage(raw, false);
        List<Map<String, String>> list = new ArrayList<>();
        for (Spo2Sample s : samples) {
            Map<String, String> r = new HashMap<>();
            r.put("date", date(s.getYear(), s.getMonth(), s.getDay(), s.getHour(), s.getMinute(), s.getSecond()));
            r.put("Blood_oxygen", String.valueOf(s.getSpo2()));
            list.add(r);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "68");
        m.put("dicData", list);
        // The end flag is worked out from the raw packet with a 13-byte record length, not taken
        // from the decoder.
        m.put("dataEnd", isEnd(raw, 13));
        sink.dataCallback(m);
    }

    private static void emitTemp(byte[] raw, Sink sink) {
        // One list entry per reading, with the end flag taken from the decoded page.
        TempPage page = TempDecoder.INSTANCE.parse(raw);
        List<Map<String, String>> list = new ArrayList<>();
        for (TempReading t : page.getReadings()) {
            Map<String, String> r = new HashMap<>();
            r.put("date", date(t.getYear(), t.getMonth(), t.getDay(), t.getHour(), t.getMinute(), t.getSecond()));
            r.put("temperature", String.valueOf(t.getTemperatureC()));
            list.add(r);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "59");
        m.put("dicData", list);
        m.put("dataEnd", page.isEnd());
        sink.dataCallback(m);
    }

    private static void emitBattery(byte[] raw, Sink sink) {
        Integer lvl = BatteryDecoder.INSTANCE.parse(raw);
        // A null level means the packet could not be decoded, so no callback is made.
        if (lvl == null) {
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "9");
        m.put("dataEnd", true);
        Map<String, String> d = new HashMap<>();
        d.put("batteryLevel", String.valueOf(lvl));
        m.put("dicData", d);
        sink.dataCallback(m);
    }

    private static void emitVersion(byte[] raw, Sink sink) {
        // Needs the opcode plus four bytes. Each byte prints as unsigned hex without padding,
        // because Formatter adds 256 to negative bytes; e.g. bytes 1, 2, 10, -1 give "1.2.A.FF".
        if (raw.length < 5) {
            return;
        }
        String v = String.format(Locale.US, "%X.%X.%X.%X", raw[1], raw[2], raw[3], raw[4]);
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "11");
        m.put("dataEnd", true);
        Map<String, String> d = new HashMap<>();
        d.put("deviceVersion", v);
        m.put("dicData", d);
        sink.dataCallback(m);
    }

    private static void emitHrv(byte[] raw, Sink sink) {
        // Each reading's vascular age is stored under the key vascularAging, next to hrv, heart
        // rate and stress.
        HrvPage page = HrvDecoder.INSTANCE.parse(raw);
        List<Map<String, String>> list = new ArrayList<>();
        for (HrvReading h : page.getReadings()) {
            Map<String, String> r = new HashMap<>();
            r.put("date", date(h.getYear(), h.getMonth(), h.getDay(), h.getHour(), h.getMinute(), h.getSecond()));
            r.put("hrv", String.valueOf(h.getHrv()));
            r.put("vascularAging", String.valueOf(h.getVascularAge()));
            r.put("heartRate", String.valueOf(h.getHeartRate()));
            r.put("stress", String.valueOf(h.getStress()));
            list.add(r);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "42");
        m.put("dicData", list);
        m.put("dataEnd", page.isEnd());
        sink.dataCallback(m);
    }

    /** Один SleepRecord (Sleep_level/ActivityData — списки hex-nibble). */
    private static void emitSleep(byte[] raw, Sink sink) {
        // Each packet carries at most one record. A packet the decoder rejects still sends an
        // empty list, so the sink gets the dataEnd flag.
        SleepRecord rec = SleepDecoder.INSTANCE.parseRecord(raw);
        List<Map<String, String>> list = new ArrayList<>();
        if (rec != null) {
            Map<String, String> r = new HashMap<>();
            r.put("date", date(rec.getYear(), rec.getMonth(), rec.getDay(), rec.getHour(), rec.getMinute(), rec.getSecond()));
            // Sleep length is read straight from packet byte 9, not from the decoded record.
            r.put("sleepLength", String.valueOf(raw[9] & 0xFF));
            r.put("Sleep_level", hexNibbles(rec.getLevel()));
            r.put("ActivityData", hexNibbles(rec.getActivity()));
            list.add(r);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "121");
        m.put("dicData", list);
        // The end is detected with a 130-byte record length.
        m.put("dataEnd", isEnd(raw, 130));
        sink.dataCallback(m);
    }

    /** Разовый замер: dataType 75 (heartRate/Blood_oxygen/hrv/stress/highPressure/lowPressure). */
    private static void emitMeasurement(byte[] raw, Sink sink) {
        // A null result means the packet could not be decoded, so no callback is made; otherwise
        // one map with dataEnd true is sent.
        SpotMeasurement sm = MeasurementDecoder.INSTANCE.parse(raw);
        if (sm == null) {
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("dataType", "75");
        m.put("dataEnd", true);
        Map<String, String> d = new HashMap<>();
        d.put("heartRate", String.valueOf(sm.getHeartRate()));
        d.put("Blood_oxygen", String.valueOf(sm.getSpo2()));
        d.put("hrv", String.valueOf(sm.getHrv()));
        d.put("stress", String.valueOf(sm.getStress()));
        d.put("highPressure", String.valueOf(sm.getBpSystolic()));
        d.put("lowPressure", String.valueOf(sm.getBpDiastolic()));
        m.put("dicData", d);
        sink.dataCallback(m);
    }

    /**
     * Writes the low four bits of each value as one lowercase hex digit, in a bracketed
     * comma-separated list; e.g. [1, 10, 17] gives "[1, a, 1]", and an empty list gives "[]".
     */
    private static String hexNibbles(List<Integer> nibbles) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < nibbles.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(Integer.toHexString(nibbles.get(i) & 0xF));
        }
        return sb.append(']').toString();
    }
}
