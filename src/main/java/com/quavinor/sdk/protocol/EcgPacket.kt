package com.quavinor.sdk.protocol

/** Một packet ECG đã parse từ lệnh 0x07. */
data class EcgPacket(
    val seq: Int,           // byte [1], số thứ tự gói (không signed)
    val samples: IntArray,  // các mẫu 16-bit
)
