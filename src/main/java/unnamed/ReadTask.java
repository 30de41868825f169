/*
 * Ends a DeviceIds read with the OAID stored in settings when run with kind 0. Because it shares
 * the read's FinishState, running it after another source has answered adds no second answer. Any
 * other kind is a no-op.
 */
package unnamed;

import android.content.Context;

import com.syvero.app.DeviceIds;

/**
 * Kind 0: the timeout of DeviceIds.read, which finishes with the stored OAID unless another
 * source answered first.
 */
public final class ReadTask implements Runnable {
    private final Context context;
    private final FinishState finishState;
    private final ResultCallback callback;
    private final String androidId;
    private final String packageName;
    private final int kind;

    public ReadTask(Context context, FinishState finishState, ResultCallback callback, String androidId, String packageName, int kind) {
        this.context = context;
        this.finishState = finishState;
        this.callback = callback;
        this.androidId = androidId;
        this.packageName = packageName;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // All five values come from the read itself, so this answer carries the same android
            // id and package name that the other sources would send.
            DeviceIds.finishWithStoredOaid(context, finishState, callback, androidId, packageName);
        }
    }
}
