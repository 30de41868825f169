/*
 * Gathers the Android ID, package name and an OAID, and delivers them to a ResultCallback as one
 * map keyed android_id, oaid and package_name. read collects the first two synchronously, posts a
 * delayed task on the main looper, then asks the OAID library; the timer, the library callback and
 * the failure path all share one FinishState. finishRead is the single exit and delivers only for
 * the first caller on a given state.
 */
package com.syvero.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.github.gzuliyujiang.oaid.DeviceID;

import unnamed.FinishState;
import unnamed.KeyValue;
import unnamed.Lists;
import unnamed.MapUtils;
import unnamed.ObjectUtils;
import unnamed.OaidCallback;
import unnamed.ReadTask;
import unnamed.ResultCallback;
import unnamed.Strings;

public final class DeviceIds {
    public static final DeviceIds INSTANCE = new DeviceIds();

    private DeviceIds() {
    }

    /**
     * Goes through finishRead, so it has no effect once the given FinishState is already finished.
     */
    public static void finishWithStoredOaid(Context context, FinishState finishState, ResultCallback callback, String androidId, String packageName) {
        lookupOaidAndFinish(context, finishState, callback, androidId, packageName);
    }

    public final boolean isUsable(String value) {
        // Callers must pass a non-null value, since length() is read first; rejects "" and the
        // all-zero UUID string.
        return value.length() > 0 && !ObjectUtils.equals(value, "00000000-0000-0000-0000-000000000000");
    }

    // Delivers the result only once, whichever source answers first.
    public static final void finishRead(FinishState finishState, ResultCallback callback, String androidId, String packageName, String oaid) {
        if (finishState.finished) {
            return;
        }
        finishState.finished = true;
        callback.onResult(MapUtils.mapOf(new KeyValue("android_id", androidId), new KeyValue("oaid", oaid), new KeyValue("package_name", packageName)));
    }

    private static final void lookupOaidAndFinish(Context context, FinishState finishState, ResultCallback callback, String androidId, String packageName) {
        finishRead(finishState, callback, androidId, packageName, INSTANCE.storedOaid(context));
    }

    public final String storedOaid(Context context) {
        // Keys are tried in order, so a usable "oaid" beats "pps_oaid"; an exception on one key
        // moves on to the next, and "" comes back if neither is usable.
        for (String key : Lists.asList("oaid", "pps_oaid")) {
            try {
                String result = Settings.Global.getString(context.getContentResolver(), key);
                String value = result != null ? Strings.trim(result).toString() : null;
                if (value != null && isUsable(value)) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    public final void read(Context context, ResultCallback callback) {
        String androidId = "";
        try {
            String result = Settings.Secure.getString(context.getContentResolver(), "android_id");
            String trimmed = result != null ? Strings.trim(result).toString() : null;
            // A missing or unreadable Android ID becomes "" rather than null.
            androidId = trimmed != null ? trimmed : "";
        } catch (Exception ignored) {
        }
        String packageName = context.getPackageName();
        FinishState finishState = new FinishState();
        // Falls back to the stored OAID if the SDK has not answered after 2.5 s.
        new Handler(Looper.getMainLooper()).postDelayed(new ReadTask(context, finishState, callback, androidId, packageName, 0), 2500L);
        try {
            // The timer is posted before this call, so it is already pending even if getOAID
            // blocks or never calls back.
            DeviceID.getOAID(context, new OaidCallback(context, finishState, callback, androidId, packageName));
        } catch (Exception ignored) {
            // A synchronous failure delivers the stored OAID at once; any later finishRead on this
            // state is then ignored.
            finishRead(finishState, callback, androidId, packageName, storedOaid(context));
        }
    }
}
