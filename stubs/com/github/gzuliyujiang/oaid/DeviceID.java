// Small working replacement for the OAID library's DeviceID: hands on to the project's own vendor
// lookup (unnamed.OaidFetcher) on a worker thread and reports on the main thread.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import unnamed.OaidFetcher;
import unnamed.OaidState;

public final class DeviceID {
    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        Handler main = new Handler(Looper.getMainLooper());
        OaidState.fetching = true;
        new Thread(() -> {
            new OaidFetcher(8, context).run();
            String oaid = OaidState.oaid;
            main.post(() -> {
                if (TextUtils.isEmpty(oaid)) {
                    getter.onOAIDGetError(new IllegalStateException("no OAID from this device's vendor"));
                } else {
                    getter.onOAIDGetComplete(oaid);
                }
            });
        }, "oaid").start();
    }
}
