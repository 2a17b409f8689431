package com.quavinor.sdk.diagnostics

/**
 * 可调健康阈值。
 */
data class HealthConfig(
    val linkSilentWarnMs: Long = 15 * 60_000L,
    val linkSilentFailMs: Long = 60 * 60_000L,
    val reconnectWarn: Int = 4,
    val reconnectFail: Int = 12,
    val lossWarnPct: Double = 10.0,
    val lossFailPct: Double = 30.0,
    val malformedWarnPct: Double = 2.0,
    val malformedFailPct: Double = 10.0,
    val sensorWarnFactor: Double = 2.0,
    val sensorFailFactor: Double = 5.0,
    val uploadBacklogWarn: Int = 50,
    val uploadBacklogFail: Int = 500,
)
