package com.quavinor.sdk.diagnostics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Diagnostics.evaluate thresholds and ordering, overall (job 24). */
public class DiagnosticsTest {
    static final long NOW = 10_000_000L, MIN = 60_000L;
    List<HealthCheck> last;

    static SensorHealth sensor(String id, Long silentMs) {
        return new SensorHealth(id, silentMs == null ? null : NOW - silentMs, 1000);
    }

    String eval(Connection c, Long ageMs, int reconnects, long total, long malformed, long dropped,
                List<SensorHealth> sensors, Long uploadOk, int backlog) {
        last = Diagnostics.INSTANCE.evaluate(new DeviceMetrics(c, ageMs == null ? null : NOW - ageMs, reconnects,
                total, malformed, dropped, sensors, uploadOk, backlog), NOW, new HealthConfig());
        StringBuilder sb = new StringBuilder();
        for (HealthCheck h : last) sb.append(h.getName()).append(' ').append(h.getStatus()).append(", ");
        return sb.toString();
    }

    @Test
    public void boundsAreInclusiveFailWinsAndMostSevereComesFirstInStableOrder() {
        // every value at its warn bound (10% loss = 50 of 450+50, 2% malformed = 9 of 450, 2x the sensor interval)
        assertEquals("ble_connected WARN, link_silent WARN, ble_stability WARN, sensor_hr WARN, packet_loss WARN, "
                        + "malformed_frames WARN, upload_backlog WARN, ",
                eval(Connection.CONNECTING, 15 * MIN, 4, 450, 9, 50, List.of(sensor("hr", 2000L)), 1L, 50));
        assertEquals(HealthStatus.WARN, Diagnostics.INSTANCE.overall(last));
        // at every fail bound (also over the warn bound): FAIL
        assertEquals("ble_connected FAIL, link_silent FAIL, ble_stability FAIL, sensor_hr FAIL, packet_loss FAIL, "
                        + "malformed_frames FAIL, upload_backlog FAIL, ",
                eval(Connection.DISCONNECTED, 60 * MIN, 12, 350, 35, 150, List.of(sensor("hr", 5000L)), null, 500));
        // just below: OK; a never-reported sensor fails; FAIL, then WARN, then OK, each in evaluation order
        assertEquals("sensor_temp FAIL, sensor_spo2 WARN, ble_connected OK, link_silent OK, ble_stability OK, "
                        + "sensor_hr OK, packet_loss OK, malformed_frames OK, upload_backlog OK, ",
                eval(Connection.CONNECTED, 15 * MIN - 1, 3, 451, 9, 50,
                        List.of(sensor("hr", 1999L), sensor("temp", null), sensor("spo2", 4999L)), 1L, 49));
        assertEquals("no data", last.get(0).getDetail());
        assertEquals(HealthStatus.FAIL, Diagnostics.INSTANCE.overall(last));
        // no packet yet, no frames, nothing uploaded: those checks are left out
        assertEquals("ble_connected OK, ble_stability OK, ",
                eval(Connection.CONNECTED, null, 0, 0, 0, 0, List.of(), null, 0));
        assertEquals(HealthStatus.OK, Diagnostics.INSTANCE.overall(List.of()));
    }
}
