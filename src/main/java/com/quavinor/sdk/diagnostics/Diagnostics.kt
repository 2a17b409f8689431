/*
 * Turns one DeviceMetrics snapshot into health checks across connection, sensor, data-quality and
 * delivery layers, with HealthConfig supplying every threshold. evaluate appends checks layer by
 * layer, skipping some when their inputs are absent, then orders them by status. overall reduces
 * such a list to a single status. Every age is nowMs minus a stored timestamp, and nothing is kept
 * between calls.
 */
package com.quavinor.sdk.diagnostics

/**
 * Evaluates [DeviceMetrics] into an ordered list of [HealthCheck]s. Pure and
 * deterministic — call it on demand; nothing runs in the background.
 */
object Diagnostics {

    fun evaluate(metrics: DeviceMetrics, nowMs: Long, cfg: HealthConfig = HealthConfig()): List<HealthCheck> {
        val checks = mutableListOf<HealthCheck>()

        // -- Connection layer --------------------------------------------
        checks += HealthCheck(
            "ble_connected", HealthLayer.CONNECTION,
            when (metrics.connection) {
                Connection.CONNECTED -> HealthStatus.OK
                Connection.CONNECTING -> HealthStatus.WARN
                Connection.DISCONNECTED -> HealthStatus.FAIL
            },
            when (metrics.connection) {
                Connection.CONNECTED -> "linked"
                Connection.CONNECTING -> "connecting…"
                Connection.DISCONNECTED -> "disconnected"
            },
        )

        // Emitted only when a packet has been seen. Seconds use integer division, so an age of
        // 65,900 ms reads "65s ago".
        metrics.lastPacketMs?.let { last ->
            val ageMs = nowMs - last
            checks += HealthCheck(
                "link_silent", HealthLayer.CONNECTION,
                when {
                    ageMs >= cfg.linkSilentFailMs -> HealthStatus.FAIL
                    ageMs >= cfg.linkSilentWarnMs -> HealthStatus.WARN
                    else -> HealthStatus.OK
                },
                "last packet ${ageMs / 1000}s ago",
            )
        }

        // Always emitted. The Int counts are widened to Double so they can share level with the
        // percentage checks.
        checks += HealthCheck(
            "ble_stability", HealthLayer.CONNECTION,
            level(metrics.reconnectsInWindow.toDouble(), cfg.reconnectWarn.toDouble(), cfg.reconnectFail.toDouble()),
            "${metrics.reconnectsInWindow} reconnects",
        )

        // -- Sensor layer ------------------------------------------------
        for (s in metrics.sensors) {
            val status: HealthStatus
            val detail: String
            val last = s.lastDataMs
            // A sensor that has never reported fails outright rather than being treated as silent.
            if (last == null) {
                status = HealthStatus.FAIL
                detail = "no data"
            } else {
                val silent = nowMs - last
                status = when {
                    // Thresholds scale with each sensor's own interval. With a 1,000 ms interval
                    // and a fail factor of 3, silence of 3,000 ms or more fails.
                    silent >= s.expectedIntervalMs * cfg.sensorFailFactor -> HealthStatus.FAIL
                    silent >= s.expectedIntervalMs * cfg.sensorWarnFactor -> HealthStatus.WARN
                    else -> HealthStatus.OK
                }
                detail = "fresh ${(silent / 1000)}s ago"
            }
            checks += HealthCheck("sensor_${s.sensor}", HealthLayer.SENSOR, status, detail)
        }

        // -- Data quality ------------------------------------------------
        if (metrics.framesTotal > 0) {
            val total = metrics.framesTotal + metrics.framesDropped
            val lossPct = metrics.framesDropped * 100.0 / total
            checks += HealthCheck(
                "packet_loss", HealthLayer.DATA_QUALITY,
                level(lossPct, cfg.lossWarnPct, cfg.lossFailPct),
                "%.0f%% lost".format(lossPct),
            )

            val malPct = metrics.framesMalformed * 100.0 / metrics.framesTotal
            checks += HealthCheck(
                "malformed_frames", HealthLayer.DATA_QUALITY,
                level(malPct, cfg.malformedWarnPct, cfg.malformedFailPct),
                "%.1f%% malformed".format(malPct),
            )
        }

        // -- Delivery ----------------------------------------------------
        if (metrics.lastUploadOkMs != null || metrics.uploadBacklog > 0) {
            checks += HealthCheck(
                "upload_backlog", HealthLayer.DELIVERY,
                level(
                    metrics.uploadBacklog.toDouble(),
                    cfg.uploadBacklogWarn.toDouble(),
                    cfg.uploadBacklogFail.toDouble(),
                ),
                "${metrics.uploadBacklog} queued",
            )
        }

        // The sort is stable, so checks with equal status keep the layer order above. Higher
        // status ordinals come first.
        return checks.sortedByDescending { it.status.ordinal }
    }

    /**
     * An empty list yields OK.
     */
    fun overall(checks: List<HealthCheck>): HealthStatus =
        checks.maxByOrNull { it.status.ordinal }?.status ?: HealthStatus.OK

    /** Map a "higher is worse" value onto a status. */
    private fun level(value: Double, warn: Double, fail: Double): HealthStatus = when {
        // Both bounds are inclusive, and fail is tested first.
        value >= fail -> HealthStatus.FAIL
        value >= warn -> HealthStatus.WARN
        else -> HealthStatus.OK
    }
}
