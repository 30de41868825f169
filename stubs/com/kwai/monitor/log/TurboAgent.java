// Plain stand-in for the Kuaishou ad SDK's TurboAgent (an ad service, not rebuilt): init keeps the
// config for the SDK's own requests; the events only log.
package com.kwai.monitor.log;

import android.util.Log;

import unnamed.SdkConfig;

public final class TurboAgent {
    private TurboAgent() {
    }

    public static void init(TurboConfig config) {
        SdkConfig.INSTANCE.config = config;
    }

    public static void onAppActive() {
        Log.d("TurboAgent", "onAppActive");
    }

    public static void onRegister() {
        Log.d("TurboAgent", "onRegister");
    }
}
