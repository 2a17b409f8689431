package com.quavinor.sdk.diagnostics

/** OK=正常 / WARN=警告 / FAIL=故障 */
enum class HealthStatus { OK, WARN, FAIL }
