package com.quavinor.sdk.android

import com.quavinor.sdk.diagnostics.Connection
import com.quavinor.sdk.protocol.ActivitySnapshot
import com.quavinor.sdk.protocol.DynamicHrRecord
import com.quavinor.sdk.protocol.EcgResult
import com.quavinor.sdk.protocol.HrvReading
import com.quavinor.sdk.protocol.RestingHrReading
import com.quavinor.sdk.protocol.SleepRecord
import com.quavinor.sdk.protocol.Spo2Sample
import com.quavinor.sdk.protocol.SpotMeasurement
import com.quavinor.sdk.protocol.TempReading

/**
 * Callback interface for [QuavinorBand]. Implement only what you need; everything
 * has a no-op default. Live [QuavinorBand] streams are also exposed as Flows.
 */
abstract class BandListener {

    /**
     * Called for every connection change. Moving into any state other than CONNECTED also clears
     * readiness before this call.
     */
    open fun onConnection(state: Connection) {}
    /**
     * Fires after onConnection, once the transport reports it is ready for commands.
     */
    open fun onReady() {}

    /**
     * Fires only when stopEcg collected at least one ECG packet.
     */
    open fun onEcgResult(result: EcgResult) {}
    open fun onSpo2(sample: Spo2Sample) {}
    open fun onSleep(record: SleepRecord) {}
    open fun onBattery(percent: Int) {}
    open fun onDynamicHr(record: DynamicHrRecord) {}
    open fun onRestingHr(reading: RestingHrReading) {}
    open fun onActivity(snapshot: ActivitySnapshot) {}
    open fun onTemp(reading: TempReading) {}
    open fun onHrv(reading: HrvReading) {}
    open fun onMeasurement(result: SpotMeasurement) {}

    /** Dense PPG waveform from a dense-PPG session. */
    open fun onPpg(samples: IntArray) {}

    /** Catch-all: any decoded frame not modeled above. */
    open fun onRawFrame(raw: ByteArray) {}
}
