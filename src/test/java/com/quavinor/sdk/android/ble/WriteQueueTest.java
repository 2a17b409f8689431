/*
 * Checks that WriteQueue sends one frame at a time through its writer and starts the next only on
 * onWriteComplete. It also checks that a frame the writer refuses stays at the head with busy
 * cleared, and that clear empties the queue and resets busy.
 */
package com.quavinor.sdk.android.ble;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** WriteQueue: one write in flight, rejected writes kept, clear (job 20). */
public class WriteQueueTest {
    @Test
    public void oneWriteInFlightUntilItCompletesAndRejectedFramesStayAtTheHead() {
        List<Integer> written = new ArrayList<>();
        boolean[] accept = {true};
        // The writer's boolean return tells the queue whether the write was taken; only taken
        // frames record their first byte.
        WriteQueue q = new WriteQueue(f -> {
            if (accept[0]) written.add((int) f[0]);
            return accept[0];
        });
        q.enqueue(new byte[]{1}, new byte[]{2});
        q.enqueue(new byte[]{3});
        assertEquals(List.of(1), written);
        assertTrue(q.isBusy());
        assertEquals(2, q.pending());
        q.onWriteComplete();
        assertEquals(List.of(1, 2), written);

        accept[0] = false;
        // Frame 3 is refused here, so busy drops and it stays queued; the next enqueue retries it
        // before 4.
        q.onWriteComplete();
        assertFalse(q.isBusy());
        assertEquals(1, q.pending());
        accept[0] = true;
        q.enqueue(new byte[]{4});
        assertEquals(List.of(1, 2, 3), written);

        q.clear();
        assertEquals(0, q.pending());
        q.enqueue(new byte[]{5});       // busy was reset, so it goes out at once
        assertEquals(List.of(1, 2, 3, 5), written);
    }
}
