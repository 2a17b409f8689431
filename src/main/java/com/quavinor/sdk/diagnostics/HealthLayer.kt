/*
 * Enumerates the four layers that health diagnostics are grouped by.
 */
package com.quavinor.sdk.diagnostics

/** 健康层。*/
enum class HealthLayer {
    CONNECTION,
    SENSOR,
    DATA_QUALITY,
    DELIVERY,
}
