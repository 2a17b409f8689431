package com.quavinor.sdk.android.ble

/**
 * Serializes BLE writes: one in flight at a time, advanced on each write-completion callback. Android
 * `writeCharacteristic` fails (returns false) if another write is outstanding, so senders funnel here.
 *
 * The actual BLE write is supplied as a [writer] callback returning whether it was accepted.
 * Call [onWriteComplete] from the GATT write callback.
 */
class WriteQueue(private val writer: (ByteArray) -> Boolean) {

    private val queue = ArrayDeque<ByteArray>()
    private var busy = false

    @Synchronized
    fun enqueue(vararg frames: ByteArray) {
        for (f in frames) queue.addLast(f)
        pump()
    }

    /** Call when the previous write's completion callback fires. */
    @Synchronized
    fun onWriteComplete() { busy = false; pump() }

    /**
     * Resetting busy lets a new link write at once instead of waiting for a completion that will
     * not come.
     */
    @Synchronized
    fun clear() { queue.clear(); busy = false }

    fun pending(): Int = synchronized(this) { queue.size }
    fun isBusy(): Boolean = synchronized(this) { busy }

    /**
     * Caller must hold the lock; only synchronized methods call this.
     */
    private fun pump() {
        if (busy) return
        val next = queue.removeFirstOrNull() ?: return
        busy = true
        // No timer retries a rejected frame; it stays at the head until the next enqueue or
        // onWriteComplete.
        if (!writer(next)) {                  // write rejected → don't get stuck
            queue.addFirst(next)              // push back for retry on next pump
            busy = false
        }
    }
}
