/*
 * Keeps a per-opcode tally of packets from the band, keyed by each packet's first byte: a running
 * count, the largest length seen, and a hex sample of the first packet. The whole tally is sent as
 * JSON to the backend debug endpoint. note runs once per packet and starts an upload on a new
 * thread at most about once every 5 seconds. init must run first, or packets are ignored. Counts
 * are never reset, so each upload carries totals gathered since the process started.
 */
package com.zallelin.test2025.quavinor;

import android.content.Context;

import com.quavinor.sdk.protocol.Command;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Диагностика: собирает opcode всех пришедших от браслета пакетов + первые байты
 * и шлёт в бэкенд (POST /v1/models/debug). Агрегирует и шлёт не чаще 5с.
 */
public final class RawPacketProbe {

    private static volatile Context appCtx;
    /**
     * Locked together with sample under this map's monitor; insertion order lists opcodes in the
     * order they were first seen.
     */
    private static final Map<Integer, int[]> tally = new LinkedHashMap<>();   // opcode -> [count, maxLen]
    private static final Map<Integer, String> sample = new LinkedHashMap<>(); // opcode -> hex первого пакета (обрезанный)
    private static volatile long lastPostMs = 0;

    public static void init(Context c) {
        appCtx = c.getApplicationContext();
    }

    public static void note(byte[] v) {
        if (v == null || v.length == 0 || appCtx == null) {
            return;
        }
        int op = v[0] & 0xFF;
        synchronized (tally) {
            int[] c = tally.get(op);
            if (c == null) {
                tally.put(op, new int[]{1, v.length});
                // Only the first packet of each opcode is kept as its sample.
                sample.put(op, hex(v));
            } else {
                c[0]++;
                if (v.length > c[1]) {
                    c[1] = v.length;
                }
            }
        }
        long now = System.currentTimeMillis();
        // lastPostMs starts at 0, so the first packet triggers an upload right away.
        if (now - lastPostMs > 5000) {
            lastPostMs = now;
            new Thread(RawPacketProbe::post).start();
        }
    }

    private static void post() {
        // Any failure while building or sending the JSON is swallowed; the next upload resends the
        // full tally anyway.
        try {
            JSONArray arr = new JSONArray();
            synchronized (tally) {
                for (Map.Entry<Integer, int[]> e : tally.entrySet()) {
                    JSONObject o = new JSONObject();
                    o.put("op", String.format("0x%02X", e.getKey()));
                    o.put("count", e.getValue()[0]);
                    o.put("maxLen", e.getValue()[1]);
                    o.put("sample", sample.get(e.getKey()));
                    arr.put(o);
                }
            }
            JSONObject body = new JSONObject();
            body.put("device_key", QuavinorApi.deviceKey(appCtx));
            body.put("opcodes", arr);
            QuavinorApi.postJson("/v1/models/debug", body.toString(), null);
        } catch (Exception ignored) {
        }
    }

    private static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        // Non-dense packets give at most 48 hex characters; e.g. a 30-byte packet gives 48
        // characters followed by "..".
        int cap = ((v[0] & 0xFF) == Command.DENSE_PPG) ? 210 : 24;   // 0x3A: до 210 байт, остальные до 24
        int n = Math.min(v.length, cap);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", v[i] & 0xFF));
        }
        if (v.length > n) {
            sb.append("..");
        }
        return sb.toString();
    }
}
