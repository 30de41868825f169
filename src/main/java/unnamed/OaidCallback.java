/*
 * Takes the OAID library's completion and sends both outcomes into DeviceIds. It passes on the
 * FinishState shared with the read's other sources, so only the first to finish answers. The
 * answer is trimmed before the usability check, and the trimmed form is what finishRead receives.
 */
package unnamed;

import android.content.Context;

import com.github.gzuliyujiang.oaid.IGetter;
import com.syvero.app.DeviceIds;

/**
 * The OAID library's answer to DeviceIds.read: a usable OAID finishes the read with it, anything
 * else with the OAID stored in settings.
 */
public final class OaidCallback implements IGetter {
    private final Context context;
    private final FinishState finishState;
    private final ResultCallback callback;
    private final String androidId;
    private final String packageName;

    public OaidCallback(Context context, FinishState finishState, ResultCallback callback, String androidId, String packageName) {
        this.context = context;
        this.finishState = finishState;
        this.callback = callback;
        this.androidId = androidId;
        this.packageName = packageName;
    }

    @Override
    public void onOAIDGetComplete(String result) {
        // A null result is replaced with "" rather than given to trim, which would throw on null.
        String oaid = result != null ? Strings.trim(result).toString() : "";
        if (DeviceIds.INSTANCE.isUsable(oaid)) {
            DeviceIds.finishRead(finishState, callback, androidId, packageName, oaid);
        } else {
            DeviceIds.finishWithStoredOaid(context, finishState, callback, androidId, packageName);
        }
    }

    @Override
    public void onOAIDGetError(Exception error) {
        // The exception itself is dropped; the read still finishes, with the OAID stored in
        // settings.
        DeviceIds.finishWithStoredOaid(context, finishState, callback, androidId, packageName);
    }
}
