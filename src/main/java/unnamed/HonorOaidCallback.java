/*
 * Receives one answer from Honor's OAID service. onTransact checks the interface token and
 * unparcels retCode and an optional Bundle. When the Bundle holds an OAID, it stores it in the
 * shared HonorOaidResult. It then counts down the shared latch so the waiting lookup can go on.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that Honor's OAID service calls back: code 2 is onResult(int retCode, Bundle).
 */
public final class HonorOaidCallback extends Binder {
    private static final String TOKEN = "com.hihonor.cloudservice.oaid.IOAIDCallBack";
    private final HonorOaidCallbacks callbacks;

    public HonorOaidCallback(HonorOaidCallbacks callbacks) {
        this.callbacks = callbacks;
        // Sets the descriptor this binder reports, which is the same token that enforceInterface
        // checks on each incoming call.
        attachInterface(null, TOKEN);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(TOKEN);
        int retCode = data.readInt();
        // A nonzero int says a Bundle follows; zero means the service sent none.
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        HonorOaidResult result = callbacks.result;
        // Only the OAID answer carries "oa_id_flag"; the tracking-limit answer just counts down.
        if (retCode == 0 && bundle != null && result != null && bundle.containsKey("oa_id_flag")) {
            result.oaid = bundle.getString("oa_id_flag");
        }
        // Counts down on every code-2 call whatever retCode is, so a failed answer still releases
        // the waiter.
        callbacks.latch.countDown();
        // reply can be null for a one-way call; otherwise the caller's readException sees success.
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
