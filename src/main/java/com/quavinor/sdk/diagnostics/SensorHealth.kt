package com.quavinor.sdk.diagnostics

/**
 * 单个传感器的健康槽位：上次数据时间与预期间隔。
 */
data class SensorHealth(
    val sensor: String,
    val lastDataMs: Long?,
    val expectedIntervalMs: Long,
)
