package com.quavinor.sdk.diagnostics

/** One evaluated health check. */
data class HealthCheck(val name: String, val layer: HealthLayer, val status: HealthStatus, val detail: String)
