/*
 * Calls Huawei's OpenDeviceIdentifierService through a raw binder that must be assigned before
 * use. Code 1 returns the OAID string. Code 2 returns an int flag. Each call blocks for the whole
 * transaction. An exception the service wrote into the reply is rethrown by readException.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Function;

/**
 * Huawei's OpenDeviceIdentifierService, over the binder that OaidFetcher bound.
 */
public final class OaidClient {
    private static final String TOKEN = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    public IBinder binder;

    public String getOaid() throws RemoteException {
        return call(1, Parcel::readString);
    }

    public boolean isLimited() throws RemoteException {
        // A reply int of 1 gives true and 0 gives false.
        return call(2, Parcel::readInt) != 0;
    }

    // Sends the token alone and reads the reply past its exception header.
    private <T> T call(int code, Function<Parcel, T> read) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TOKEN);
            binder.transact(code, data, reply, 0);
            reply.readException();
            // The value is read before finally recycles the reply parcel.
            return read.apply(reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
