package com.quavinor.sdk.android;

public final class R {
    private R() {}
}
