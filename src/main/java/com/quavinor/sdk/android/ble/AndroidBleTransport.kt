package com.quavinor.sdk.android.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.quavinor.sdk.diagnostics.Connection
import java.util.UUID

/**
 * BLE transport. Handles connect + service/char discovery + notify subscription + serialized write.
 * Knows nothing about the protocol; frames flow through [TransportListener].
 *
 * Reconnects automatically while a connection is wanted, refreshing the GATT cache after repeated
 * failures, and records lastPacketMs for the time of the last received frame.
 */
class AndroidBleTransport(private val context: Context) {

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * The writer reads gatt and writeChar at write time; while unconnected it returns false and
     * the frame stays queued.
     */
    private val queue = WriteQueue { frame -> doWrite(frame) }
    private val main = Handler(Looper.getMainLooper())

    private var address: String? = null
    private var wantConnected = false
    private var fastFails = 0

    @Volatile var connection: Connection = Connection.DISCONNECTED
        private set
    @Volatile var lastPacketMs: Long? = null
        private set
    @Volatile var reconnects = 0
        private set
    var listener: TransportListener? = null

    fun connect(deviceAddress: String) {
        address = deviceAddress
        wantConnected = true
        // A connect replaces a pending reconnect post, so only one GATT connection is opened.
        main.removeCallbacksAndMessages(null)
        openGatt()
    }

    fun disconnect() {
        wantConnected = false
        queue.clear()
        // Drops any pending reconnect post so a disconnected transport does not reopen.
        main.removeCallbacksAndMessages(null)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        setState(Connection.DISCONNECTED)
    }

    fun write(frames: List<ByteArray>) {
        queue.enqueue(*frames.toTypedArray())
    }

    // ── internals ───────────────────────────────────────────────────────────────

    private fun openGatt() {
        val addr = address ?: return
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val device = mgr.adapter?.getRemoteDevice(addr) ?: return
        setState(Connection.CONNECTING)
        // autoConnect false makes a direct attempt; retries come from scheduleReconnect, not the
        // stack.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Any other state or a non-success status tears the link down.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Reset on a good link, so the cache refresh needs MAX_FAST_FAILS consecutive
                // failures.
                fastFails = 0
                g.discoverServices()
            } else {
                queue.clear()
                g.close()
                gatt = null
                writeChar = null
                setState(Connection.DISCONNECTED)
                if (wantConnected) scheduleReconnect(g)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) { scheduleReconnect(g); return }
            val svc = g.getService(SERVICE) ?: run { scheduleReconnect(g); return }
            writeChar = svc.getCharacteristic(WRITE_CHAR)
            val notify = svc.getCharacteristic(NOTIFY_CHAR) ?: return
            g.setCharacteristicNotification(notify, true)
            val cccd = notify.getDescriptor(CCCD) ?: return
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
            // ready once the CCCD write completes (onDescriptorWrite)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // CONNECTED is reported only once notifications are enabled, so onReady implies frames
            // can arrive.
            if (d.uuid == CCCD && status == BluetoothGatt.GATT_SUCCESS) {
                setState(Connection.CONNECTED)
                listener?.onReady()
                // Sends the frames that were queued while the link was not ready.
                queue.enqueue()
            } else if (d.uuid == CCCD) scheduleReconnect(g)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Advances on any status; a failed write is not retried.
            queue.onWriteComplete()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (c.uuid != NOTIFY_CHAR) return
            // Updated for every fff7 notification, even one with no value.
            lastPacketMs = System.currentTimeMillis()
            c.value?.let { listener?.onFrame(it) }
        }
    }

    private fun doWrite(frame: ByteArray): Boolean {
        val g = gatt ?: return false
        val c = writeChar ?: return false
        c.value = frame
        // Default type is write-with-response, so onCharacteristicWrite fires and advances the
        // queue.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        return g.writeCharacteristic(c)
    }

    private fun setState(s: Connection) {
        // Field is set before the listener runs, so the listener reads the new state.
        connection = s
        listener?.onConnectionChanged(s)
    }

    private fun scheduleReconnect(g: BluetoothGatt) {
        if (!wantConnected) return
        // Counts scheduled attempts, not successful reconnects.
        reconnects++
        // short (~1.5 s) clean reconnect; after repeated failures force a fresh GATT discovery
        if (++fastFails >= MAX_FAST_FAILS) { refreshDeviceCache(g); fastFails = 0 }
        // With MAX_FAST_FAILS 3, failures 1 and 2 only reconnect; the 3rd refreshes the cache and
        // restarts the count.
        try { g.close() } catch (e: Exception) { /* noop */ }
        gatt = null
        // wantConnected is re-checked when the delay expires, not only when posting.
        main.postDelayed({ if (wantConnected) openGatt() }, RECONNECT_BACKOFF_MS)
    }

    /**
     * Clears the cached GATT so the next connection does a fresh discovery. `refresh()` is hidden in
     * the public SDK — call it reflectively.
     */
    private fun refreshDeviceCache(g: BluetoothGatt) {
        try {
            // getMethod finds only public methods; any lookup or invoke failure is ignored.
            g.javaClass.getMethod("refresh").invoke(g)
        } catch (e: Exception) { /* not supported on this device/stack */ }
    }

    companion object {
        private val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        private val WRITE_CHAR: UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_CHAR: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val MAX_FAST_FAILS = 3
        private const val RECONNECT_BACKOFF_MS = 1500L
    }
}
