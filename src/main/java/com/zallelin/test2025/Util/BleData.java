package com.zallelin.test2025.Util;

/** One event from the band link, posted on {@link RxBus}: an action and the raw frame. */
public final class BleData {
    private final String action;
    private final byte[] value;

    public BleData(String action, byte[] value) {
        this.action = action;
        this.value = value;
    }

    public String getAction() { return action; }
    public byte[] getValue() { return value; }
}
