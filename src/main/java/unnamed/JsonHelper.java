/*
 * Writes the shared fields and single key-value pairs into a JSON event body. When JSONObject
 * rejects a value, it logs the failure instead of throwing. It also saves strings into the SDK's
 * private preferences.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.monitor.log.TurboConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's event bodies and keeps its values in the prefs ks_turbo_sdk_pref.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    // What every event carries: the appId once TurboAgent.init has run, and the OAID once found.
    public static void init(JSONObject body) {
        // Before init the config is null, and appId is left out rather than sent empty.
        TurboConfig config = SdkConfig.INSTANCE.config;
        if (config != null) {
            putString(body, "appId", config.appId);
        }
        String oaid = OaidState.oaid;
        // A null or empty OAID is left out of the body.
        if (!TextUtils.isEmpty(oaid)) {
            putString(body, "oaid", oaid);
        }
    }

    public static void putString(JSONObject body, String key, String value) {
        try {
            // With org.json, a null value removes the key instead of writing null.
            body.put(key, value);
        } catch (JSONException e) {
            Logger.log("JsonHelper", "put " + key + " fail " + e);
        }
    }

    // The number keeps its type, so an int is sent as 30 and a double as 0.0.
    public static void putNumber(JSONObject body, String key, Number value) {
        try {
            // A Double that is NaN or infinite makes put throw; that is only logged, and the key
            // stays unset.
            body.put(key, value);
        } catch (JSONException e) {
            Logger.log("JsonHelper", "put " + key + " fail " + e);
        }
    }

    public static void saveString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        context.getApplicationContext().getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
