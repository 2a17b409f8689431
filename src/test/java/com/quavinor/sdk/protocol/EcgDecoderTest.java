/*
 * Checks EcgDecoder. parsePacket reads 245-byte frames with command 0x07 into a sequence byte and
 * 121 unsigned 16-bit little-endian samples. rebuildWaveform orders packets by sequence and fills
 * out-of-range samples with the median of the valid ones. analyze returns null for a recording
 * under five seconds. With fewer than four beats, heart rate and RMSSD stay null.
 */
package com.quavinor.sdk.protocol;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** EcgDecoder's packet parsing, waveform rebuild and analysis branches (job 22). */
public class EcgDecoderTest {
    static final EcgDecoder E = EcgDecoder.INSTANCE;

    @Test
    public void packetsAreUnsignedLittleEndianAndWaveformIsSortedAndFilled() {
        byte[] raw = new byte[245];
        // Byte 1 is the sequence, read unsigned, so 200 stays 200. Samples start at byte 2: 0x34
        // 0x12 gives 0x1234 and 0xFF 0xFF gives 65535.
        raw[0] = 0x07; raw[1] = (byte) 200;
        raw[2] = 0x34; raw[3] = 0x12;
        raw[4] = (byte) 0xFF; raw[5] = (byte) 0xFF;
        EcgPacket p = E.parsePacket(raw);
        assertEquals(200, p.getSeq());
        assertEquals(121, p.getSamples().length);
        assertEquals(0x1234, p.getSamples()[0]);
        assertEquals(65535, p.getSamples()[1]);
        assertNull(E.parsePacket(Arrays.copyOf(raw, 243)));
        raw[0] = 0x08;
        assertNull(E.parsePacket(raw));

        int[] wave = E.rebuildWaveform(List.of(new EcgPacket(2, new int[]{300, 50}),
                new EcgPacket(1, new int[]{200, 65000}), new EcgPacket(3, new int[]{100, 64999})));
        // valid samples 200, 300, 64999: the median 300 fills <=100 and >=65000
        assertArrayEquals(new int[]{200, 300, 300, 300, 300, 64999}, wave);
        // When no sample is valid, the samples come back unchanged.
        assertArrayEquals(new int[]{50, 65535}, E.rebuildWaveform(List.of(new EcgPacket(0, new int[]{50, 65535}))));
    }

    @Test
    public void analyzeNeedsFiveSecondsAndFourBeats() {
        // 639 samples at 128 Hz fall just short of the 640 that make five seconds.
        assertNull(E.analyze(new int[639], 128));
        int[] x = new int[1280];
        Arrays.fill(x, 2000);
        // Three spikes in 1280 samples give 10 s and three beats: enough length but too few beats
        // for heart rate or RMSSD.
        for (int beat : new int[]{200, 600, 1000}) x[beat] = 3500;
        EcgResult r = E.analyze(x, 128);
        assertNull(r.getHeartRate());
        assertNull(r.getRmssdMs());
        assertEquals(3, r.getBeats());
        assertFalse(r.getRhythmIrregular());
        assertEquals(10.0, r.getDurationSec(), 1e-9);
    }
}
