package com.quavinor.sdk.diagnostics

/** BLE link state. */
enum class Connection { CONNECTED, CONNECTING, DISCONNECTED }
