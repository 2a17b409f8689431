/*
 * Connects an AndroidBleTransport to a FrameDispatcher and republishes what the band sends as
 * StateFlows, SharedFlows and BandListener calls. Each transport frame goes to allFrames and then
 * to the dispatcher, which calls back into the FrameSink overrides at the end of this class; each
 * override updates a flow and then the listener. Three pieces of state are shared between methods:
 * the ECG packet buffer (filled between startEcg and stopEcg), the history page counter (used by
 * the paged history reads), and per-sensor last-data timestamps (read by health).
 */
package com.quavinor.sdk.android

import android.content.Context

import com.quavinor.sdk.android.ble.AndroidBleTransport
import com.quavinor.sdk.android.ble.TransportListener
import com.quavinor.sdk.diagnostics.Connection
import com.quavinor.sdk.diagnostics.DeviceMetrics
import com.quavinor.sdk.diagnostics.Diagnostics
import com.quavinor.sdk.diagnostics.HealthCheck
import com.quavinor.sdk.diagnostics.HealthConfig
import com.quavinor.sdk.diagnostics.SensorHealth
import com.quavinor.sdk.protocol.ActivitySnapshot
import com.quavinor.sdk.protocol.Command
import com.quavinor.sdk.protocol.DynamicHrPage
import com.quavinor.sdk.protocol.DynamicHrRecord
import com.quavinor.sdk.protocol.EcgDecoder
import com.quavinor.sdk.protocol.EcgPacket
import com.quavinor.sdk.protocol.EcgResult
import com.quavinor.sdk.protocol.HrvPage
import com.quavinor.sdk.protocol.HrvReading
import com.quavinor.sdk.protocol.RestingHrPage
import com.quavinor.sdk.protocol.RestingHrReading
import com.quavinor.sdk.protocol.SleepRecord
import com.quavinor.sdk.protocol.Spo2Sample
import com.quavinor.sdk.protocol.SpotMeasurement
import com.quavinor.sdk.protocol.TempPage
import com.quavinor.sdk.protocol.TempReading

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The main entry point. Sends typed commands and exposes the band's streams as
 * Kotlin Flows ([StateFlow] for state, [SharedFlow] for events) plus the
 * [BandListener] callback.
 */
class QuavinorBand(context: Context) : FrameSink {

    /**
     * Owned by this instance; its listener is set in init, so callbacks only start after
     * construction.
     */
    private val transport = AndroidBleTransport(context)
    /**
     * The dispatcher receives this object as its FrameSink, so decoded frames come back into the
     * override methods below.
     */
    private val dispatcher = FrameDispatcher(this)
    /**
     * Transport callbacks fill this buffer and stopEcg drains it from the caller's thread, so
     * every access locks on the list itself.
     */
    private val ecgPackets = ArrayList<EcgPacket>()

    // Diagnostics inputs.
    private val sensorLastData = ConcurrentHashMap<String, Long>()

    // ── Live streams ──
    private val _connection = MutableStateFlow(Connection.DISCONNECTED)
    val connectionState: StateFlow<Connection> = _connection.asStateFlow()

    /**
     * Stays false until the transport reports ready, and drops back to false on any connection
     * state other than CONNECTED.
     */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /**
     * These SharedFlows have no replay. Events emitted while nothing is collecting are not
     * delivered later. If a collector lags and the extra buffer fills, tryEmit returns false and
     * that event is lost to the flow, although the listener still receives it.
     */
    private val _ecg = MutableSharedFlow<EcgResult>(extraBufferCapacity = 4)
    val ecg: SharedFlow<EcgResult> = _ecg.asSharedFlow()

    private val _spo2 = MutableSharedFlow<Spo2Sample>(extraBufferCapacity = 128)
    val spo2: SharedFlow<Spo2Sample> = _spo2.asSharedFlow()

    private val _ppg = MutableSharedFlow<IntArray>(extraBufferCapacity = 16)
    val ppg: SharedFlow<IntArray> = _ppg.asSharedFlow()

    private val _sleep = MutableSharedFlow<SleepRecord>(extraBufferCapacity = 64)
    val sleep: SharedFlow<SleepRecord> = _sleep.asSharedFlow()

    private val _hr = MutableSharedFlow<DynamicHrRecord>(extraBufferCapacity = 128)
    val hr: SharedFlow<DynamicHrRecord> = _hr.asSharedFlow()

    private val _restingHr = MutableSharedFlow<RestingHrReading>(extraBufferCapacity = 64)
    val restingHr: SharedFlow<RestingHrReading> = _restingHr.asSharedFlow()

    /**
     * Holds only the latest snapshot and is null until the first one arrives. StateFlow skips
     * values equal to the current one.
     */
    private val _activity = MutableStateFlow<ActivitySnapshot?>(null)
    val activity: StateFlow<ActivitySnapshot?> = _activity.asStateFlow()

    private val _temp = MutableSharedFlow<TempReading>(extraBufferCapacity = 64)
    val temp: SharedFlow<TempReading> = _temp.asSharedFlow()

    private val _hrv = MutableSharedFlow<HrvReading>(extraBufferCapacity = 64)
    val hrv: SharedFlow<HrvReading> = _hrv.asSharedFlow()

    private val _measurement = MutableSharedFlow<SpotMeasurement>(extraBufferCapacity = 8)
    val measurement: SharedFlow<SpotMeasurement> = _measurement.asSharedFlow()

    /**
     * Null until the band first reports a battery level.
     */
    private val _battery = MutableStateFlow<Int?>(null)
    val battery: StateFlow<Int?> = _battery.asStateFlow()

    private val _rawFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    val rawFrames: SharedFlow<ByteArray> = _rawFrames.asSharedFlow()

    /** Every frame received from the transport, before dispatch (wider than [rawFrames]). */
    private val _allFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)
    val allFrames: SharedFlow<ByteArray> = _allFrames.asSharedFlow()

    /** Optional callback mirror. */
    @Volatile
    var listener: BandListener? = null

    init {
        transport.listener = object : TransportListener {
            override fun onConnectionChanged(state: Connection) {
                _connection.value = state
                // A drop to any other state invalidates readiness, so callers wait for a fresh
                // onReady after reconnecting.
                if (state != Connection.CONNECTED) _ready.value = false
                listener?.onConnection(state)
            }
            override fun onReady() { _ready.value = true; listener?.onReady() }
            override fun onFrame(raw: ByteArray) {
                // Emitted before dispatch, so collectors see every frame, including frames the
                // dispatcher later drops or does not model.
                _allFrames.tryEmit(raw)
                dispatcher.onFrame(raw)
            }
        }
    }

    fun connect(deviceAddress: String) = transport.connect(deviceAddress)
    fun disconnect() = transport.disconnect()

    /** Sends frames exactly as given, in order. */
    fun write(frames: List<ByteArray>) = transport.write(frames)

    // ── ECG ──
    fun startEcg() {
        // The buffer is cleared before the dispatcher starts collecting, so packets from an
        // earlier session cannot mix into this one.
        synchronized(ecgPackets) { ecgPackets.clear() }
        dispatcher.beginEcg()
        transport.write(Command.ecgStart())
    }

    /**
     * Must follow startEcg. Returns null when no packets were collected. The ecg timestamp is
     * recorded even in that case.
     */
    fun stopEcg(): EcgResult? {
        transport.write(Command.ecgStop())
        dispatcher.endEcg()
        sensorLastData["ecg"] = System.currentTimeMillis()
        // Copies and clears the buffer in one locked step, so the decode below runs without
        // holding the lock.
        val packets = synchronized(ecgPackets) { ArrayList(ecgPackets).also { ecgPackets.clear() } }
        val result = if (packets.isEmpty()) null else EcgDecoder.analyze(EcgDecoder.rebuildWaveform(packets))
        if (result != null) {
            _ecg.tryEmit(result)
            listener?.onEcgResult(result)
        }
        return result
    }

    // ── Spot commands ──
    fun densePpg(open: Boolean) = transport.write(listOf(Command.densePpg(open)))
    fun readSpo2History() = transport.write(listOf(Command.spo2HistoryStart()))
    fun readBattery() = transport.write(listOf(Command.getBattery()))

    // ── History reads ──
    fun readSleepHistory() { historyPages = 0; transport.write(listOf(Command.sleepHistoryStart())) }
    /**
     * Each history read resets the shared page counter. All history kinds use the same counter, so
     * overlapping reads of two kinds share one page cap.
     */
    fun readHrHistory() { historyPages = 0; transport.write(listOf(Command.dynamicHrStart())) }
    fun readRestingHr() { historyPages = 0; transport.write(listOf(Command.restingHrStart())) }
    fun readTempHistory() { historyPages = 0; transport.write(listOf(Command.tempHistoryStart())) }
    fun readHrvHistory() { historyPages = 0; transport.write(listOf(Command.hrvHistoryStart())) }

    // ── Toggles ──
    fun realtimeActivity(on: Boolean) = transport.write(listOf(Command.realtimeActivity(on)))

    fun spotMeasure(type: Int, seconds: Int, open: Boolean) =
        transport.write(listOf(Command.measurementWithType(type, seconds, open)))

    fun setAutoMonitoring(open: Boolean, startHour: Int, startMinute: Int,
                          endHour: Int, endMinute: Int, week: Int, intervalMin: Int, type: Int) =
        transport.write(listOf(Command.setAutoMonitoring(open, startHour, startMinute,
            endHour, endMinute, week, intervalMin, type)))

    fun setPersonalInfo(sex: Int, age: Int, height: Int, weight: Int, stride: Int = 0) =
        transport.write(listOf(Command.setPersonalInfo(sex, age, height, weight, stride)))

    fun setTimeNow() {
        // Calendar months are zero-based, so March is read as 2 and sent as 3. Fields come from
        // the default time zone.
        val c = Calendar.getInstance()
        transport.write(listOf(Command.setTime(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))))
    }

    @Volatile
    private var historyPages = 0

    // Requests the next history page until the band reports the end or the page cap is hit.
    private fun continueHistory(isEnd: Boolean, cmd: Int) {
        // The counter is pre-incremented. The first non-end page moves it from 0 to 1 and requests
        // more. The page that brings it to 256 is not below the cap, so it stops and resets,
        // giving at most 255 continue requests per read. An end page skips the increment and
        // resets at once.
        if (!isEnd && ++historyPages < MAX_HISTORY_PAGES) {
            transport.write(listOf(Command.historyContinue(cmd)))
        } else {
            historyPages = 0
        }
    }

    /** Health checks over observed data and connection stats. */
    fun health(cfg: HealthConfig = HealthConfig()): List<HealthCheck> {
        val now = System.currentTimeMillis()
        // Only sensors that have reported data at least once appear here, because entries are
        // added only by the frame handlers.
        val sensors = sensorLastData.map { (id, last) ->
            SensorHealth(id, last, expectedIntervalMs(id))
        }
        val metrics = DeviceMetrics(
            transport.connection,
            transport.lastPacketMs,
            transport.reconnects,
            dispatcher.totalFrames,
            0L,
            dispatcher.droppedFrames,
            sensors,
        )
        return Diagnostics.evaluate(metrics, now, cfg)
    }

    /**
     * Only spo2 and hr have an expected interval; every other key gets Long.MAX_VALUE.
     */
    private fun expectedIntervalMs(sensor: String): Long = when (sensor) {
        "spo2" -> 60_000L
        "hr" -> 10_000L
        else -> Long.MAX_VALUE
    }

    private companion object { const val MAX_HISTORY_PAGES = 256 }

    // ─── FrameSink ───────────────────────────────────────────────

    override fun onEcgPacket(p: EcgPacket) { synchronized(ecgPackets) { ecgPackets.add(p) } }

    /**
     * An empty batch returns before the timestamp is set, so it does not count as fresh spo2 data.
     */
    override fun onSpo2(samples: List<Spo2Sample>) {
        if (samples.isEmpty()) return
        sensorLastData["spo2"] = System.currentTimeMillis()
        for (s in samples) { _spo2.tryEmit(s); listener?.onSpo2(s) }
    }

    override fun onPpg(samples: IntArray) {
        if (samples.isEmpty()) return
        sensorLastData["ppg"] = System.currentTimeMillis()
        _ppg.tryEmit(samples)
        listener?.onPpg(samples)
    }

    override fun onSleep(record: SleepRecord) {
        sensorLastData["sleep"] = System.currentTimeMillis()
        _sleep.tryEmit(record)
        listener?.onSleep(record)
    }

    /**
     * The battery level is not written to sensorLastData, so it never appears in health's sensor
     * list.
     */
    override fun onBattery(level: Int) { _battery.value = level; listener?.onBattery(level) }

    /**
     * Dynamic and resting pages both write the hr key. continueHistory still runs for an empty
     * page, so an empty page that is not the end still requests the next one.
     */
    override fun onDynamicHr(page: DynamicHrPage) {
        if (page.records.isNotEmpty()) sensorLastData["hr"] = System.currentTimeMillis()
        for (r in page.records) { _hr.tryEmit(r); listener?.onDynamicHr(r) }
        continueHistory(page.isEnd, Command.GET_HEART_DATA)
    }

    override fun onRestingHr(page: RestingHrPage) {
        if (page.readings.isNotEmpty()) sensorLastData["hr"] = System.currentTimeMillis()
        for (r in page.readings) { _restingHr.tryEmit(r); listener?.onRestingHr(r) }
        continueHistory(page.isEnd, Command.GET_ONCE_HEART_DATA)
    }

    /**
     * Every snapshot refreshes the activity timestamp, even one equal to the current flow value.
     */
    override fun onActivity(snapshot: ActivitySnapshot) {
        sensorLastData["activity"] = System.currentTimeMillis()
        _activity.value = snapshot
        listener?.onActivity(snapshot)
    }

    override fun onTemp(page: TempPage) {
        if (page.readings.isNotEmpty()) sensorLastData["temp"] = System.currentTimeMillis()
        for (r in page.readings) { _temp.tryEmit(r); listener?.onTemp(r) }
        continueHistory(page.isEnd, Command.READ_TEMP_HISTORY)
    }

    override fun onHrv(page: HrvPage) {
        if (page.readings.isNotEmpty()) sensorLastData["hrv"] = System.currentTimeMillis()
        for (r in page.readings) { _hrv.tryEmit(r); listener?.onHrv(r) }
        continueHistory(page.isEnd, Command.GET_HRV)
    }

    /**
     * Spot results update neither a timestamp nor any state. They only go to the flow and the
     * listener.
     */
    override fun onMeasurement(result: SpotMeasurement) {
        _measurement.tryEmit(result); listener?.onMeasurement(result)
    }

    /**
     * Receives only frames the dispatcher passes here, unlike allFrames, which sees every frame
     * before dispatch.
     */
    override fun onRawFrame(raw: ByteArray) {
        _rawFrames.tryEmit(raw); listener?.onRawFrame(raw)
    }
}
