package com.quavinor.sdk.protocol

/**
 * Catalog of ring command frames built with [Frame.build].
 */
object Command {
    /** Generic control mode used by many commands. */
    const val MODE_START = 0x00
    /**
     * Modes sit in the byte after the command, so a mode may share a value with a command code,
     * such as 0x02.
     */
    const val MODE_CONTINUE = 0x02
    const val MODE_DELETE = 0x99

    // ---------- Commands (single-byte) ----------
    const val SET_TIME = 0x01
    const val SET_USER_INFO = 0x02
    const val START_EXERCISE = 0x19
    /**
     * Also the first byte ActivityDecoder requires on incoming packets.
     */
    const val ENABLE_ACTIVITY = 0x09
    /**
     * Also sent, with different argument bytes, by the ECG helpers and setEcgRealtimeDuringHrv.
     */
    const val PPG = 0x07
    const val TEMP_3NTC = 0x14
    /**
     * Also the first byte BatteryDecoder requires on replies.
     */
    const val GET_BATTERY = 0x13
    const val GET_VERSION = 0x27
    const val MEASUREMENT_WITH_TYPE = 0x28
    const val SET_AUTO = 0x2A
    const val DENSE_PPG = 0x3A
    const val OXYGEN = 0x66
    const val READ_TEMP_HISTORY = 0x62
    const val GET_SLEEP_DETAILED = 0x6B
    const val GET_HEART_DATA = 0x54
    const val GET_ONCE_HEART_DATA = 0x55
    const val GET_HRV = 0x56
    const val GET_BLOODSUGAR = 0x78

    /** Measure subtypes used with [MEASUREMENT_WITH_TYPE]. */
    const val MEASURE_HR = 0x02
    const val MEASURE_SPO2 = 0x03
    const val MEASURE_HRV = 0x04

    /**
     * ECG start = `[cmd=0x07, 0x01]` then `[0x28, 0x04, 0x01, 0x00, 0xFF, 0xFF]`.
     */
    fun ecgStart1(): ByteArray = Frame.build(PPG, 0x01)
    /**
     * The last two bytes are the duration, low byte first, as in measurementWithType; both are
     * 0xFF here.
     */
    fun ecgStart2(): ByteArray = Frame.build(
        MEASUREMENT_WITH_TYPE, MEASURE_HRV, 0x01, 0x00, 0xFF, 0xFF
    )
    /**
     * The 0x07 frame with 0x00, turning the realtime ECG output off again.
     */
    fun ecgStop1(): ByteArray = Frame.build(PPG, 0x00)
    /**
     * Carries just the subtype, with no open flag or duration bytes.
     */
    fun ecgStop2(): ByteArray = Frame.build(MEASUREMENT_WITH_TYPE, MEASURE_HRV)

    /**
     * List order is send order: the 0x07 frame goes before the 0x28 frame.
     */
    fun ecgStart(): List<ByteArray> = listOf(ecgStart1(), ecgStart2())
    fun ecgStop(): List<ByteArray> = listOf(ecgStop1(), ecgStop2())

    fun getBattery(): ByteArray = Frame.build(GET_BATTERY)
    fun getVersion(): ByteArray = Frame.build(GET_VERSION)

    /** 0x3A: 0x01 on, 0x03 off. */
    fun densePpg(open: Boolean): ByteArray =
        Frame.build(DENSE_PPG, if (open) 0x01 else 0x03)

    /** 0x07 with mode 0x01 on, 0x00 off. */
    fun setEcgRealtimeDuringHrv(open: Boolean): ByteArray =
        Frame.build(PPG, if (open) 0x01 else 0x00)

    /**
     * History reads send MODE_START for the first request and MODE_CONTINUE for each further page;
     * every continue here equals historyContinue(cmd).
     */
    fun spo2HistoryStart(): ByteArray = Frame.build(OXYGEN, MODE_START)
    fun spo2HistoryContinue(): ByteArray = Frame.build(OXYGEN, MODE_CONTINUE)
    fun sleepHistoryStart(): ByteArray = Frame.build(GET_SLEEP_DETAILED, MODE_START)
    fun sleepHistoryContinue(): ByteArray = Frame.build(GET_SLEEP_DETAILED, MODE_CONTINUE)
    fun dynamicHrStart(): ByteArray = Frame.build(GET_HEART_DATA, MODE_START)
    fun dynamicHrContinue(): ByteArray = Frame.build(GET_HEART_DATA, MODE_CONTINUE)
    fun restingHrStart(): ByteArray = Frame.build(GET_ONCE_HEART_DATA, MODE_START)
    fun restingHrContinue(): ByteArray = Frame.build(GET_ONCE_HEART_DATA, MODE_CONTINUE)
    fun hrvHistoryStart(): ByteArray = Frame.build(GET_HRV, MODE_START)
    fun hrvHistoryContinue(): ByteArray = Frame.build(GET_HRV, MODE_CONTINUE)
    fun tempHistoryStart(): ByteArray = Frame.build(READ_TEMP_HISTORY, MODE_START)
    fun tempHistoryContinue(): ByteArray = Frame.build(READ_TEMP_HISTORY, MODE_CONTINUE)

    /** Generic continue for history commands: sends `[cmd, 0x02]`. */
    fun historyContinue(cmd: Int): ByteArray = Frame.build(cmd, MODE_CONTINUE)

    /**
     * Packs two decimal digits into one byte, tens in the high nibble: 45 becomes 0x45 (69). Only
     * 0..99 encode cleanly, hence year % 100 in setTime.
     */
    private fun bcd(n: Int): Int = ((n / 10) shl 4) or (n % 10)

    /**
     * 0x01 Set Time. Date and time fields are BCD-encoded; `year` is reduced to its last two digits.
     */
    fun setTime(
        year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, tz: Int = 0
    ): ByteArray = Frame.build(
        SET_TIME,
        bcd(year % 100),
        bcd(month),
        bcd(day),
        bcd(hour),
        bcd(minute),
        bcd(second),
        0, // language
        tz
    )

    /**
     * 0x02 Set Personal Info (sex/age/height/weight/stride).
     */
    fun setPersonalInfo(
        sex: Int,
        age: Int,
        height: Int,
        weight: Int,
        stride: Int = 0
    ): ByteArray = Frame.build(SET_USER_INFO, sex, age, height, weight, stride)

    /** 0x09 realtime step/activity listener. `enable` 0x01 on, 0x00 off. `temp=1` enables temp telemetry. */
    fun realtimeActivity(enable: Boolean, temp: Boolean = true): ByteArray =
        Frame.build(ENABLE_ACTIVITY, if (enable) 0x01 else 0x00, if (temp) 0x01 else 0x00)

    /**
     * 0x28 measurement-with-type (a single-shot reading with a known duration).
     */
    fun measurementWithType(type: Int, seconds: Int, open: Boolean): ByteArray = Frame.build(
        MEASUREMENT_WITH_TYPE, type, if (open) 0x01 else 0x00, 0x00, seconds and 0xFF, (seconds shr 8) and 0xFF
    )

    /**
     * 0x2A automatic monitoring scheduler.
     */
    fun setAutoMonitoring(
        open: Boolean,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int,
        week: Int,
        intervalMin: Int,
        type: Int
    ): ByteArray = Frame.build(
        SET_AUTO, if (open) 0x01 else 0x00,
        bcd(startHour), bcd(startMinute),
        bcd(endHour), bcd(endMinute),
        week,
        intervalMin and 0xFF, (intervalMin shr 8) and 0xFF,
        type
    )
}
