/*
 * Sends requests to Honor's OAID service over binder, which must be assigned before either request
 * method is called. Each request writes the interface token and the callback binder, then checks
 * the reply for a remote exception. The answer itself arrives later on the callback, not in this
 * reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Honor's IOAIDService: each request hands over a callback that the service answers later.
 */
public final class HonorOaidClient {
    private static final String TOKEN = "com.hihonor.cloudservice.oaid.IOAIDService";
    public IBinder binder;

    public void requestOaid(HonorOaidCallback callback) throws RemoteException {
        // Code 2 asks for the OAID, which comes back on the callback in a Bundle under oa_id_flag.
        request(2, callback);
    }

    public void requestTrackingLimit(HonorOaidCallback callback) throws RemoteException {
        // Code 3 asks for the tracking-limit state, whose answer only counts down the latch.
        request(3, callback);
    }

    private void request(int code, HonorOaidCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TOKEN);
            // Writing the callback as a strong binder lets the service call it after this
            // transaction returns.
            data.writeStrongBinder(callback);
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
