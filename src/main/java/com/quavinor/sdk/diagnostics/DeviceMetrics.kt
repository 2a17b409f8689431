package com.quavinor.sdk.diagnostics

/**
 * A point-in-time snapshot of the device's observed state: link, reconnects,
 * per-sensor sample timestamps, frame counters and upload delivery.
 */
data class DeviceMetrics(
    val connection: Connection,
    val lastPacketMs: Long?,
    val reconnectsInWindow: Int,
    val framesTotal: Long,
    val framesMalformed: Long,
    val framesDropped: Long,
    val sensors: List<SensorHealth> = emptyList(),
    /** Time in ms of the last successful upload, or null if never. */
    val lastUploadOkMs: Long? = null,
    /** Number of items queued awaiting upload. */
    val uploadBacklog: Int = 0,
)
