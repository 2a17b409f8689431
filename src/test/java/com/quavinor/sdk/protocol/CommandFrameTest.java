/*
 * Compares Frame and Command output byte for byte with frames from f. Those hold the given bytes
 * from index 0, zeros after, and the low byte of the sum of bytes 0..14 in byte 15. Frame.build
 * keeps the low byte of each value, and isValid rejects a changed byte or a short frame.
 */
package com.quavinor.sdk.protocol;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Command frames byte by byte (job 23). */
public class CommandFrameTest {
    static final Command C = Command.INSTANCE;

    /** A 16-byte frame holding these bytes, zero padded, with the checksum over bytes 0..14. */
    static byte[] f(int... head) {
        byte[] b = new byte[16];
        int sum = 0;
        for (int i = 0; i < head.length; i++) { b[i] = (byte) head[i]; sum += head[i] & 0xFF; }
        // Only the low 8 bits of the sum are stored: 0x2A + 0xFF + 0xFF + 0x10 = 0x238 gives 0x38.
        b[15] = (byte) sum;
        return b;
    }

    @Test
    public void frameLayoutChecksumAndValidity() {
        // 0x1FF is cut to its low byte 0xFF.
        byte[] fr = Frame.INSTANCE.build(0x2A, 0xFF, 0x1FF, 0x10);
        assertArrayEquals(f(0x2A, 0xFF, 0xFF, 0x10), fr);
        assertEquals(0x38, fr[15] & 0xFF);
        assertTrue(Frame.INSTANCE.isValid(fr));
        fr[14] = 1;
        assertFalse(Frame.INSTANCE.isValid(fr));
        assertFalse(Frame.INSTANCE.isValid(Arrays.copyOf(f(0x13), 15)));
        // Up to 14 argument bytes fit after the command byte; a 15th throws
        // IllegalArgumentException.
        assertEquals(16, Frame.INSTANCE.build(1, new int[14]).length);
        try {
            Frame.INSTANCE.build(1, new int[15]);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void commandsCarryTheirArgumentsInOrder() {
        // Each time field is stored as two BCD digits, with the year taken modulo 100: 1999 gives
        // 0x99, 2100 gives 0x00, 59 gives 0x59.
        assertArrayEquals(f(0x01, 0x26, 0x03, 0x09, 0x14, 0x05, 0x59, 0, 8), C.setTime(2026, 3, 9, 14, 5, 59, 8));
        assertArrayEquals(f(0x01, 0x99, 0x12, 0x31, 0x23, 0x59, 0x00, 0, 0), C.setTime(1999, 12, 31, 23, 59, 0, 0));
        assertEquals(0x00, C.setTime(2100, 1, 1, 0, 0, 0, 0)[1]);
        assertArrayEquals(f(0x02, 1, 35, 180, 75, 70), C.setPersonalInfo(1, 35, 180, 75, 70));
        // Hours and minutes are BCD. The interval 300 = 0x012C goes out little-endian as 0x2C
        // 0x01.
        assertArrayEquals(f(0x2A, 1, 0x08, 0x30, 0x22, 0x00, 0x7F, 0x2C, 0x01, 1),
                C.setAutoMonitoring(true, 8, 30, 22, 0, 0x7F, 300, 1));
        assertEquals(0, C.setAutoMonitoring(false, 0, 0, 0, 0, 0, 0, 0)[1]);
        assertArrayEquals(f(0x09, 1, 1), C.realtimeActivity(true, true));
        assertArrayEquals(f(0x09, 0, 0), C.realtimeActivity(false, false));
        // Type, start flag 1 or 0, a zero byte, then the duration as 16-bit little-endian: 300
        // gives 0x2C 0x01.
        assertArrayEquals(f(0x28, 3, 1, 0, 0x2C, 0x01), C.measurementWithType(3, 300, true));
        assertArrayEquals(f(0x28, 2, 0, 0, 30, 0), C.measurementWithType(2, 30, false));
        assertArrayEquals(f(0x3A, 1), C.densePpg(true));
        assertArrayEquals(f(0x3A, 3), C.densePpg(false));
        // ecgStart and ecgStop each return two frames, sent in list order.
        List<byte[]> start = C.ecgStart(), stop = C.ecgStop();
        assertArrayEquals(f(0x07, 1), start.get(0));
        assertArrayEquals(f(0x28, 4, 1, 0, 0xFF, 0xFF), start.get(1));
        assertArrayEquals(f(0x07, 0), stop.get(0));
        assertArrayEquals(f(0x28, 4), stop.get(1));
        assertArrayEquals(f(0x13), C.getBattery());
        assertArrayEquals(f(0x54, 2), C.historyContinue(0x54));
        assertArrayEquals(f(0x6B, 0), C.sleepHistoryStart());
    }
}
