package com.quavinor.sdk.android.ble

import com.quavinor.sdk.diagnostics.Connection

/** Callbacks emitted by [AndroidBleTransport]. */
interface TransportListener {
    /**
     * Runs on whichever thread changed state, including GATT callback threads.
     */
    fun onConnectionChanged(state: Connection)
    /** Stream fully ready (services + notify subscribed). */
    fun onReady()
    /** One raw notification frame (fff7). */
    fun onFrame(raw: ByteArray)
}
