package com.quavinor.sdk.protocol

/** Sleep stage of a record. */
enum class SleepStage { DEEP, LIGHT, REM, AWAKE }
