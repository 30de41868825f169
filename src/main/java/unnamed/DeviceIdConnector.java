/*
 * Looks up an OAID for the one vendor kind fixed at construction. Kind 19 hashes the app's own
 * signing certificate. Kinds 20 and 21 bind a vendor service and read one string through a raw
 * binder transaction. bindAndRead blocks its thread on binderQueue until the shared connection
 * offers the service binder. It must not run on the main thread, where Android delivers
 * onServiceConnected. Every path returns "" instead of throwing.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;

import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Binds a vendor's OAID service for OaidFetcher. getOaid() serves kind 19 (OPPO's caller token),
 * 20 (the Samsung lookup) and 21 (the MSA lookup of ZTE, Freeme and SSUI).
 */
public final class DeviceIdConnector {
    public final Context context;
    /**
     * Filled by connection's onServiceConnected; every lookup on this instance reuses this one
     * queue and connection.
     */
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();
    public final OaidServiceConnection connection = new OaidServiceConnection(binderQueue);
    /**
     * Selects the branch in getOaid; any value other than 19, 20 or 21 gives "".
     */
    public final int kind;

    public DeviceIdConnector(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public final String getOaid() {
        switch (kind) {
            case 19:
                return signatureSha1();
            case 20: {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService"));
                return bindAndRead(intent, "com.samsung.android.deviceidservice.IDeviceIdService", 1);
            }
            case 21: {
                String packageName = context.getPackageName();
                try {
                    // The MSA service is started with the caller's package name before the bind; a
                    // failure here is only logged, and the bind is still tried.
                    Intent start = new Intent("com.bun.msa.action.start.service");
                    start.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
                    start.putExtra("com.bun.msa.param.pkgname", packageName);
                    context.startService(start);
                } catch (Exception e) {
                    Logger.log("MsaDeviceIDHelper", "start service fail " + e);
                }
                Intent intent = new Intent("com.bun.msa.action.bindto.service");
                intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
                intent.putExtra("com.bun.msa.param.pkgname", packageName);
                // The MSA interface is read with transaction code 3 and Samsung's with code 1; the
                // reply string is returned as the service wrote it.
                return bindAndRead(intent, "com.bun.lib.MsaIdInterface", 3);
            }
            default:
                return "";
        }
    }

    // The SHA-1 of the app's own signing certificate as lowercase hex, "" when it can't be read.
    private String signatureSha1() {
        try {
            byte[] certificate = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two hex digits, so 0x0a gives "0a" and the 20-byte SHA-1
            // yields 40 characters.
            for (byte b : MessageDigest.getInstance("SHA1").digest(certificate)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.log("OppoDeviceIDHelper", "signature fail " + e);
            return "";
        }
    }

    // Binds the service, asks it for a string with the token alone and unbinds; "" on failure.
    private String bindAndRead(Intent intent, String token, int code) {
        String value = "";
        try {
            // When bindService returns false nothing was bound, so there is nothing to unbind and
            // value stays "".
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Waits, with no time limit, for the binder that OaidServiceConnection offers.
                    IBinder binder = binderQueue.take();
                    data.writeInterfaceToken(token);
                    binder.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; the outer catch logs
                    // it and "" is returned.
                    reply.readException();
                    value = reply.readString();
                } finally {
                    data.recycle();
                    reply.recycle();
                    context.unbindService(connection);
                }
            }
        } catch (Exception e) {
            Logger.log("DeviceIdConnector", token + " fail " + e);
        }
        return value;
    }
}
