/*
 * Three connection states for a BLE device, used as a simple status flag.
 */
package com.zallelin.test2025.ble;

public enum DevicesStatus {
    Disconect, Connect, InConnecting;
}
