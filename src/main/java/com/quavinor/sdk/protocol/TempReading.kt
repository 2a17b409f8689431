/*
 * Holds one decoded temperature reading, with the year offset by 2000 and the value in degrees
 * Celsius.
 */
package com.quavinor.sdk.protocol

data class TempReading(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val temperatureC: Double,
)
