/*
 * Drives the SDK's QuavinorBand against a BandStub installed on the test app. The @Before method
 * connects before each test and logs every listener callback into events, so tests can check
 * order. stub.received() logs the bytes the band writes, and last(n) reads from the end of that
 * log. The tests cover link loss and reconnection, a refused notification switch, paged history
 * reads with continue commands and a page cap, ECG heart rate from a streamed wave, and health
 * checks. Tests call later and idle before asserting on work the band does asynchronously.
 */
package com.quavinor.sdk.android;

import static org.junit.Assert.*;

import com.quavinor.sdk.diagnostics.Connection;
import com.quavinor.sdk.diagnostics.Diagnostics;
import com.quavinor.sdk.diagnostics.HealthCheck;
import com.quavinor.sdk.diagnostics.HealthConfig;
import com.quavinor.sdk.diagnostics.HealthStatus;
import com.quavinor.sdk.protocol.Command;
import com.quavinor.sdk.protocol.DynamicHrRecord;
import com.quavinor.sdk.protocol.EcgResult;
import com.zallelin.test2025.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import band.BandStub;

/** The SDK's QuavinorBand over the band stand-in (jobs 20, 22, 24). */
public class QuavinorBandTest extends AppTestBase {
    /**
     * Holds Connection names, "ready" and reading lines in the order the callbacks fire.
     */
    final List<String> events = new ArrayList<>();
    BandStub stub;
    QuavinorBand band;

    @Before
    public void connect() {
        // The stub's address matches the one passed to connect below.
        stub = BandStub.install(app(), "AA:BB:CC:DD:EE:01", "Q-Band");
        band = new QuavinorBand(app());
        band.setListener(new BandListener() {
            @Override public void onConnection(Connection s) { events.add(s.name()); }
            @Override public void onReady() { events.add("ready"); }
            @Override public void onBattery(int p) { events.add("battery " + p); }
            @Override public void onDynamicHr(DynamicHrRecord r) { events.add("hr " + r.getBpm().get(0)); }
            @Override public void onEcgResult(EcgResult r) { events.add("ecg " + r.getHeartRate()); }
        });
        band.connect("AA:BB:CC:DD:EE:01");
        // Lets the connection finish so every test starts from CONNECTING, CONNECTED, ready.
        idle();
    }

    /**
     * back 0 is the newest write, 1 the one before it.
     */
    private byte[] last(int back) {
        List<byte[]> r = stub.received();
        return r.get(r.size() - 1 - back);
    }

    @Test
    public void linkConnectsDisconnectsAndReconnectsAfterADrop() {
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "ready"), events);
        assertTrue(band.getReady().getValue());
        assertEquals(1, stub.connections());

        band.readBattery();
        assertArrayEquals(Command.INSTANCE.getBattery(), last(0));
        // The stub answers with a battery frame of 80; it reaches both the LiveData and the
        // listener, at index 3 after the three connect events.
        stub.send(new byte[]{0x13, 80});
        assertEquals(Integer.valueOf(80), band.getBattery().getValue());
        assertEquals("battery 80", events.get(3));

        stub.dropLink();
        assertFalse(band.getReady().getValue());
        assertEquals(Connection.DISCONNECTED, band.getConnectionState().getValue());
        // Snapshot taken so the test can show that exactly one command, the queued battery read,
        // is written after reconnecting.
        int sent = stub.received().size();
        band.readBattery();         // asked while the link is down: sent once it is ready again
        later(1600);
        idle();
        // A second connection shows the band reconnected on its own after the drop.
        assertEquals(2, stub.connections());
        assertTrue(band.getReady().getValue());
        assertEquals(sent + 1, stub.received().size());
        assertArrayEquals(Command.INSTANCE.getBattery(), last(0));
        assertEquals(Arrays.asList("DISCONNECTED", "CONNECTING", "CONNECTED", "ready"), events.subList(4, 8));

        band.disconnect();
        idle();
        assertEquals(Connection.DISCONNECTED, band.getConnectionState().getValue());
        assertFalse(band.getReady().getValue());
        // After a deliberate disconnect, even a 5000 ms wait brings no new connection.
        later(5000);
        assertEquals(2, stub.connections());
    }

    @Test
    public void aFailedNotificationSwitchOnConnectsAgain() {
        // The stub refuses notifications once, so the first reconnect after the drop never becomes
        // ready and a further attempt follows, giving three connections in total.
        stub.refuseNotificationsOnce();
        stub.dropLink();
        later(1600);
        idle();
        assertFalse(band.getReady().getValue());
        later(1600);
        idle();
        assertEquals(3, stub.connections());
        assertTrue(band.getReady().getValue());
    }

    /** A history page of whole records, each sample 70; a last byte 0xFF marks the end. */
    private static byte[] page(int bytes, int cmd, boolean end) {
        // Byte 0 is the command, bytes 3 to 5 are fixed, and every byte from 9 on is 70.
        byte[] p = new byte[bytes];
        p[0] = (byte) cmd;
        p[3] = 0x26; p[4] = 0x05; p[5] = 0x01;
        Arrays.fill(p, 9, bytes, (byte) 70);
        if (end) p[bytes - 1] = (byte) 0xFF;
        return p;
    }

    @Test
    public void historyReadsPageUntilTheEndOrTheCap() {
        band.readHrHistory();
        assertArrayEquals(Command.INSTANCE.dynamicHrStart(), last(0));
        int sent = stub.received().size();
        // A page without the end marker makes the band ask for the next one, a write starting
        // 0x54, 0x02.
        stub.send(page(24, 0x54, false));
        assertEquals("hr 70", events.get(3));
        assertEquals(sent + 1, stub.received().size());
        assertArrayEquals(new byte[]{0x54, 0x02}, Arrays.copyOf(last(0), 2));
        // The end marker stops paging, so nothing more is written.
        stub.send(page(24, 0x54, true));
        assertEquals(sent + 1, stub.received().size());

        band.readRestingHr();
        stub.send(page(10, 0x55, false));
        // Each history read writes its start command, then after a non-final page writes its
        // continue command.
        assertArrayEquals(Command.INSTANCE.restingHrStart(), last(1));
        assertArrayEquals(Command.INSTANCE.restingHrContinue(), last(0));
        band.readHrvHistory();
        stub.send(page(15, 0x56, false));
        assertArrayEquals(Command.INSTANCE.hrvHistoryStart(), last(1));
        assertArrayEquals(Command.INSTANCE.hrvHistoryContinue(), last(0));

        band.readTempHistory();
        sent = stub.received().size();
        // 256 pages without an end marker test the page cap.
        for (int i = 0; i < 256; i++) stub.send(page(11, 0x62, false));
        List<byte[]> r = stub.received();
        // pages 1..255 ask for more, page 256 stops; the count then starts afresh
        assertEquals(sent + 255, r.size());
        for (int i = sent; i < r.size(); i++) assertArrayEquals(Command.INSTANCE.tempHistoryContinue(), r.get(i));
        // After the cap the page count starts afresh, so this page asks for more again.
        stub.send(page(11, 0x62, false));
        assertEquals(sent + 256, stub.received().size());
    }

    /** A 244-byte ECG packet: 0x07, seq, 121 little-endian samples from wave[from..]. */
    static byte[] ecgPacket(int seq, int[] wave, int from) {
        // 2 + 2 × 121 = 244 bytes, each sample written low byte then high byte.
        byte[] p = new byte[244];
        p[0] = 0x07;
        p[1] = (byte) seq;
        for (int i = 0; i < 121; i++) {
            int v = wave[from + i];
            p[2 + 2 * i] = (byte) v;
            p[3 + 2 * i] = (byte) (v >> 8);
        }
        return p;
    }

    @Test
    public void ecgCaptureGivesTheHeartRateOfTheStreamedWave() {
        band.startEcg();
        assertArrayEquals(Command.INSTANCE.ecgStart().get(0), last(1));
        assertArrayEquals(Command.INSTANCE.ecgStart().get(1), last(0));
        // 128 Hz baseline with a sharp R spike every 102 samples (797 ms, 75 bpm), ~20 s
        int[] wave = new int[21 * 121];
        for (int i = 0; i < wave.length; i++) {
            int k = i % 102;
            // The baseline is 2000, the R peak 3500 at k = 50, with 2600 on each side.
            wave[i] = 2000 + (k == 50 ? 1500 : k == 49 || k == 51 ? 600 : 0);
        }
        for (int seq = 0; seq < 21; seq++) stub.send(ecgPacket(seq, wave, seq * 121));
        // stopEcg returns the result directly and also reports it to the listener.
        EcgResult res = band.stopEcg();
        assertArrayEquals(Command.INSTANCE.ecgStop().get(0), last(1));
        assertArrayEquals(Command.INSTANCE.ecgStop().get(1), last(0));
        assertEquals(Integer.valueOf(75), res.getHeartRate());
        // All 2541 streamed samples are kept in the result.
        assertEquals(wave.length, res.getSamples().length);
        assertEquals("ecg 75", events.get(events.size() - 1));
        // a second stop with no new packets gives no result and no callback
        assertNull(band.stopEcg());
        assertEquals("ecg 75", events.get(events.size() - 1));
    }

    @Test
    public void healthReportsTheLinkAndTheLossOfADroppedEcgFrame() {
        band.startEcg();
        int[] wave = new int[121];
        Arrays.fill(wave, 2000);
        stub.send(ecgPacket(0, wave, 0));
        // Sequence 1 is skipped, so one of three expected packets is lost.
        stub.send(ecgPacket(2, wave, 0));
        List<HealthCheck> checks = band.health(new HealthConfig());
        assertEquals("packet_loss", checks.get(0).getName());
        assertEquals(HealthStatus.FAIL, checks.get(0).getStatus());
        // 1 lost out of 3 expected, reported as 33%.
        assertEquals("33% lost", checks.get(0).getDetail());
        // A single FAIL makes the overall status FAIL.
        assertEquals(HealthStatus.FAIL, Diagnostics.INSTANCE.overall(checks));
        // Looked up by name, since only the first check's position is asserted.
        HealthCheck ble = checks.stream().filter(c -> c.getName().equals("ble_connected")).findFirst().get();
        assertEquals(HealthStatus.OK, ble.getStatus());
        assertTrue(checks.stream().anyMatch(c -> c.getName().equals("link_silent") && c.getStatus() == HealthStatus.OK));
    }
}
