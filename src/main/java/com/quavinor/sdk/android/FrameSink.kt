/*
 * Receives the decoded frames from FrameDispatcher, which calls at most one method per frame from
 * inside its synchronized onFrame. Implementations therefore run while the dispatcher's lock is
 * held.
 */
package com.quavinor.sdk.android

import com.quavinor.sdk.protocol.ActivitySnapshot
import com.quavinor.sdk.protocol.DynamicHrPage
import com.quavinor.sdk.protocol.EcgPacket
import com.quavinor.sdk.protocol.HrvPage
import com.quavinor.sdk.protocol.RestingHrPage
import com.quavinor.sdk.protocol.SleepRecord
import com.quavinor.sdk.protocol.Spo2Sample
import com.quavinor.sdk.protocol.SpotMeasurement
import com.quavinor.sdk.protocol.TempPage

/** Callbacks invoked by [FrameDispatcher] as decoded packets arrive. */
interface FrameSink {
    fun onBattery(level: Int)
    fun onDynamicHr(page: DynamicHrPage)
    fun onRestingHr(page: RestingHrPage)
    fun onSpo2(samples: List<Spo2Sample>)
    fun onSleep(record: SleepRecord)
    fun onTemp(page: TempPage)
    fun onHrv(page: HrvPage)
    fun onActivity(snapshot: ActivitySnapshot)
    fun onMeasurement(result: SpotMeasurement)
    fun onPpg(samples: IntArray)
    fun onEcgPacket(p: EcgPacket)
    /**
     * Gets frames that no branch decoded, including those a decoder rejected with null.
     */
    fun onRawFrame(raw: ByteArray)
}
