package com.quavinor.sdk.protocol

/** Paged dynamic-heart-rate result. */
data class DynamicHrPage(
    val records: List<DynamicHrRecord>,
    val isEnd: Boolean
)
