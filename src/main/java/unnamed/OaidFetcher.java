/*
 * Runs one of several small tasks against a target object, chosen by an integer kind. Most kinds
 * make a single call on the target. Two kinds build JSON request bodies and post them through
 * HttpClient. Every other kind runs the device OAID lookup. The lookup picks a retrieval channel
 * from the upper-cased manufacturer string: binding a system service for a raw Binder transaction,
 * querying a content provider or system settings, or reflecting on a system class. It stores the
 * outcome in the shared static OaidState, then records failure or persists the value, notifies
 * OaidState.listener and clears OaidState.fetching.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwai.monitor.log.OAIDListener;

import io.flutter.embedding.android.FlutterFragment;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Both fields are final, so an instance always runs the same task on the same target each time it
 * is run.
 */
public final class OaidFetcher implements Runnable {
    /**
     * Selects the task in run(). Values 0 to 7 pick a fixed task, and any other value runs
     * fetchOaid().
     */
    public final int kind;
    /**
     * Its runtime type must match what the chosen kind casts it to. For example, kind 0 needs a
     * FlutterFragment and the OAID lookup needs a Context, otherwise run() throws
     * ClassCastException.
     */
    public final Object target;

    public OaidFetcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Each kind runs a different task on the target; unknown kinds fall back to the OAID lookup.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((FlutterFragment) this.target).startPostponedEnterTransition();
                return;
            case 1:
                ((androidx.fragment.app.m) this.target).callStartTransitionListener(false);
                return;
            case 2:
                androidx.fragment.app.h controller = (androidx.fragment.app.h) this.target;
                // Calls e() only when b reports non-empty, so with an empty b this kind does
                // nothing.
                if (!controller.b.isEmpty()) {
                    controller.e();
                    return;
                }
                return;
            case 3:
                ((androidx.fragment.app.y) this.target).z(true);
                return;
            case 4:
                ((Retryable) this.target).retry();
                return;
            case 5:
                ((CallbackWrapper) ((TaskWrapper) this.target).payload).callback.onError(0, "json parse error");
                return;
            case 6:
                JSONObject body = new JSONObject();
                JsonHelper.init(body);
                // actionType and actionName are always written, even when null or empty. Each
                // other field is added only when it passes its own check.
                GameEventData gameEventData = (GameEventData) this.target;
                JsonHelper.putString(body, "actionType", gameEventData.actionType);
                String purchaseAmountKey = "purchaseAmount";
                // A purchase of 0.0 is still sent, while a negative amount leaves the key out. The
                // integer fields below instead need a value above zero, so a gameGrade of 0 is
                // omitted.
                if (gameEventData.purchaseAmount >= 0.0d) {
                    JsonHelper.putNumber(body, purchaseAmountKey, gameEventData.purchaseAmount);
                }
                String gameDurationKey = "gameDuration";
                if (gameEventData.gameDuration > 0) {
                    JsonHelper.putNumber(body, gameDurationKey, gameEventData.gameDuration);
                }
                String gameRoleNameKey = "gameRoleName";
                if (!TextUtils.isEmpty(gameEventData.gameRoleName)) {
                    JsonHelper.putString(body, gameRoleNameKey, gameEventData.gameRoleName);
                }
                String gameGradeKey = "gameGrade";
                if (gameEventData.gameGrade > 0) {
                    JsonHelper.putNumber(body, gameGradeKey, gameEventData.gameGrade);
                }
                String vipLevelKey = "vipLevel";
                if (gameEventData.vipLevel > 0) {
                    JsonHelper.putNumber(body, vipLevelKey, gameEventData.vipLevel);
                }
                // The wire key is server_type, not camelCase like the other keys. Renaming the
                // Java field must not change this string.
                String serverTypeKey = "server_type";
                if (gameEventData.serverType > 0) {
                    JsonHelper.putNumber(body, serverTypeKey, gameEventData.serverType);
                }
                JsonHelper.putString(body, "actionName", gameEventData.actionName);
                // The response goes to a TaskWrapper of kind 14 that carries this instance.
                HttpClient.post("https://ad.partner.gifshow.com/api/v2/sdk/log?token=YOUR_TOKEN", body.toString(), new TaskWrapper(14, this));
                return;
            case 7:
                JSONObject configBody = new JSONObject();
                // sdkVersion is always sent as -1, and the version string is fixed. Only appId
                // varies between requests.
                JsonHelper.putNumber(configBody, "sdkVersion", -1.0d);
                JsonHelper.putString(configBody, "version", "1.0.17");
                // SdkConfig.INSTANCE.config must already be set before this kind runs, or this
                // line throws NullPointerException.
                JsonHelper.putString(configBody, "appId", SdkConfig.INSTANCE.config.appId);
                HttpClient.post("https://api.e.kuaishou.com/rest/config/client/v1/open/sdkGatherConfig", configBody.toString(), new TaskWrapper(15, this));
                return;
            default:
                fetchOaid();
                return;
        }
    }

    // Reads the OAID through the vendor-specific channel of the current manufacturer.
    private final void fetchOaid() {
        // The start time is kept only to log how long the lookup took, after the switch.
        long currentTimeMillis = System.currentTimeMillis();
        // Upper-casing lets a manufacturer string reported in any letter case match the upper-case
        // labels below.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        // Branches that fail leave this at its empty start value and still copy it into
        // OaidState.oaid. In the branches that read a nullable value it can also end up null.
        String oaid = "";
        switch (manufacturer) {
            case "LENOVO":
            case "MOTOROLA": {
                String value = null;
                DeviceIdConnector connector = new DeviceIdConnector((Context) this.target, 18);
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
                    // If the bind is refused, nothing else runs here and the empty start value is
                    // published.
                    if (connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                        try {
                            // The binder for the transaction comes from the connector's queue. It
                            // is requested only after bindService reported success.
                            IBinder binder = connector.binderQueue.take();
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                // The interface token must match the descriptor the remote service
                                // checks, or the transaction fails.
                                data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                                binder.transact(1, data, reply, 0);
                                // readException rethrows an error reported by the remote side
                                // before the string is read. The catch below then leaves value
                                // null, and null is what gets published.
                                reply.readException();
                                value = reply.readString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                reply.recycle();
                                data.recycle();
                            }
                            oaid = value;
                            Logger.log("LenovoDeviceIDHelper", "getOAID oaid:" + value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Unbinding in finally releases the binding whether the transaction
                            // succeeded or threw.
                            connector.context.unbindService(connector.connection);
                        }
                    }
                } catch (Exception e) {
                    Logger.log("LenovoDeviceIDHelper", "getOAID Lenovo service not found");
                    e.printStackTrace();
                }
                OaidState.oaid = oaid;
                break;
            }
            case "SAMSUNG":
                // The lookup is left entirely to the connector's getOaid with connector kind 20.
                OaidState.oaid = new DeviceIdConnector((Context) this.target, 20).getOaid();
                break;
            case "XIAOMI":
            case "BLACKSHARK": {
                Object[] args = {(Context) this.target};
                try {
                    // Reflection keeps this working on builds without that class.
                    // ClassNotFoundException and any other failure are caught, so oaid stays
                    // empty.
                    Class<?> providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
                    Object provider = providerClass.newInstance();
                    oaid = (String) providerClass.getMethod("getOAID", Context.class).invoke(provider, args);
                    Logger.log("XiaomiDeviceIDHelper", "getOAID oaid:" + oaid);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("XiaomiDeviceIDHelper", "getOAID fail");
                }
                OaidState.oaid = oaid;
                break;
            }
            case "ONEPLUS":
            case "OPPO": {
                String value = null;
                DeviceIdConnector connector = new DeviceIdConnector((Context) this.target, 19);
                try {
                    Intent intent = new Intent();
                    // The intent names both an explicit component and an action, and the bind
                    // needs both.
                    intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
                    intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
                    boolean bindService = connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE);
                    Logger.log("OppoDeviceIDHelper", "getOAID isBin=" + bindService);
                    if (bindService) {
                        try {
                            IBinder binder = connector.binderQueue.take();
                            String packageName = connector.context.getPackageName();
                            // The string returned by connector.getOaid() is written as the second
                            // argument of the transaction, after the package name.
                            String callerToken = connector.getOaid();
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.heytap.openid.IOpenID");
                                data.writeString(packageName);
                                data.writeString(callerToken);
                                // The third argument is a fixed id-type string that the remote
                                // interface reads after the two caller strings.
                                data.writeString("OUID");
                                binder.transact(1, data, reply, 0);
                                reply.readException();
                                value = reply.readString();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                data.recycle();
                                reply.recycle();
                            }
                            oaid = value;
                            Logger.log("OppoDeviceIDHelper", "getOAID oaid" + value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            connector.context.unbindService(connector.connection);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("OppoDeviceIDHelper", "getOAID service not found");
                }
                OaidState.oaid = oaid;
                break;
            }
            case "ZTE":
            case "SSUI":
            case "FERRMEOS":
                // Uses the same connector kind 21 as the property-based check in the default case.
                OaidState.oaid = new DeviceIdConnector((Context) this.target, 21).getOaid();
                break;
            case "ASUS": {
                String value = null;
                DeviceIdConnector connector = new DeviceIdConnector((Context) this.target, 15);
                OaidServiceConnection connection = connector.connection;
                Context context = connector.context;
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.asus.msa.action.ACCESS_DID");
                    intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
                    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        try {
                            IBinder binder = connector.binderQueue.take();
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                                // This service uses transaction code 3, while the other Binder
                                // branches use 1.
                                binder.transact(3, data, reply, 0);
                                reply.readException();
                                value = reply.readString();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            data.recycle();
                            reply.recycle();
                            oaid = value;
                            Logger.log("ASUSDeviceIDHelper", "getOAID oaid:" + value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            context.unbindService(connection);
                        }
                    }
                } catch (Exception e) {
                    Logger.log("ASUSDeviceIDHelper", "getOAID asus service not found;");
                    e.printStackTrace();
                }
                OaidState.oaid = oaid;
                break;
            }
            case "VIVO": {
                Context context = (Context) this.target;
                Cursor cursor = null;
                try {
                    Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                    // Only the first row is read. If the value column is missing, getColumnIndex
                    // returns -1 and getString throws, which the catch logs as a failure.
                    if (cursor != null && cursor.moveToNext()) {
                        oaid = cursor.getString(cursor.getColumnIndex("value"));
                        Logger.log("VivoDeviceIDHelper", "getOAID oaid:" + oaid);
                    }
                } catch (Exception e) {
                    Logger.log("VivoDeviceIDHelper", "getOAID fail");
                    e.printStackTrace();
                } finally {
                    // The cursor is closed in finally, and a failure during close is only printed.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                OaidState.oaid = oaid;
                break;
            }
            case "HONOR": {
                DeviceIdConnector connector = new DeviceIdConnector((Context) this.target, 16);
                String value = "";
                try {
                    // Global settings are tried first, and Secure settings are consulted only when
                    // Global returns null or empty.
                    value = Settings.Global.getString(connector.context.getContentResolver(), "oaid");
                    if (TextUtils.isEmpty(value)) {
                        value = Settings.Secure.getString(connector.context.getContentResolver(), "oaid");
                    }
                    Logger.log("HONORDeviceIDHelper", "getOAID secure: " + value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The service path below runs only when neither settings table held a value.
                if (value != null && !value.isEmpty()) {
                    oaid = value;
                } else {
                    HonorOaidCallbacks callbacks = new HonorOaidCallbacks(10);
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.hihonor.id.HnOaIdService");
                        intent.setPackage("com.hihonor.id");
                        Context context = connector.context;
                        boolean serviceAvailable = false;
                        // Before binding, the code checks that the package is installed and that
                        // the action resolves to at least one service. A missing package throws
                        // from getPackageInfo and is treated as unavailable.
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            packageManager.getPackageInfo("com.hihonor.id", 0);
                            Intent serviceQuery = new Intent("com.hihonor.id.HnOaIdService");
                            serviceQuery.setPackage("com.hihonor.id");
                            serviceAvailable = !packageManager.queryIntentServices(serviceQuery, 0).isEmpty();
                        } catch (Exception e) {
                            // package or service missing: treated as unavailable
                        }
                        if (serviceAvailable && connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                            try {
                                // The result object is created before the two requests are sent,
                                // which is also what lets the read further down find a non-null
                                // result on this path.
                                callbacks.result = new HonorOaidResult();
                                IBinder binder = connector.binderQueue.take();
                                HonorOaidClient client = new HonorOaidClient();
                                client.binder = binder;
                                client.requestOaid(callbacks.oaidCallback);
                                client.requestTrackingLimit(callbacks.trackingCallback);
                                // The latch wait is bounded, so the branch continues with whatever
                                // the callbacks have filled in by then. An interruption during the
                                // wait is logged by the catch below.
                                callbacks.latch.await(3000L, TimeUnit.MICROSECONDS);
                            } catch (Exception e) {
                                Logger.log("HONORDeviceIDHelper", e.getMessage());
                            } finally {
                                connector.context.unbindService(connector.connection);
                            }
                        }
                    } catch (Throwable e) {
                        Logger.log("HONORDeviceIDHelper", "getOAID honor service not found" + e);
                    }
                    // result is read whether or not the bind happened. oaid changes only when
                    // result is non-null, so otherwise the empty start value is published.
                    HonorOaidResult result = callbacks.result;
                    if (result != null) {
                        oaid = result.oaid;
                    }
                }
                OaidState.oaid = oaid;
                break;
            }
            case "MEIZU": {
                Context context = (Context) this.target;
                try {
                    Cursor cursor = null;
                    try {
                        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                        // The id being requested is passed as the single selection argument.
                        cursor = context.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null);
                        String value;
                        // A null or closed cursor yields an empty value rather than an exception.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex("value");
                            value = columnIndex > 0 ? cursor.getString(columnIndex) : "";
                            int codeIndex = cursor.getColumnIndex("code");
                            if (codeIndex > 0) {
                                cursor.getInt(codeIndex);
                            }
                            int expiredIndex = cursor.getColumnIndex("expired");
                            if (expiredIndex > 0) {
                                cursor.getLong(expiredIndex);
                            }
                        } else {
                            value = "";
                        }
                        oaid = value;
                        Logger.log("MeizuDeviceIDHelper", "getOAID oaid:" + value);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log("MeizuDeviceIDHelper", "getOAID service not found;");
                    e.printStackTrace();
                }
                OaidState.oaid = oaid;
                break;
            }
            case "NUBIA": {
                Context context = (Context) this.target;
                try {
                    Uri uri = Uri.parse("content://cn.nubia.identity/identity");
                    // acquireContentProviderClient returns null when no provider serves the URI.
                    // The call on the next line then throws, and the catch logs a failure.
                    ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(uri);
                    BaseBundle bundle = providerClient.call("getOAID", null, null);
                    providerClient.close();
                    if (bundle != null) {
                        // The id is taken only when the bundle's code is 0. A missing code
                        // defaults to -1 and leaves oaid empty.
                        if (bundle.getInt("code", -1) == 0) {
                            oaid = bundle.getString("id");
                        }
                        // The message is logged whether or not the code signalled success.
                        Logger.log("NubiaDeviceIDHelper", "getOAID oaid:" + oaid + "faledMsg:" + bundle.getString("message"));
                    }
                } catch (Exception e) {
                    Logger.log("NubiaDeviceIDHelper", "getOAID fail");
                    e.printStackTrace();
                }
                OaidState.oaid = oaid;
                break;
            }
            case "HUAWEI": {
                DeviceIdConnector connector = new DeviceIdConnector((Context) this.target, 17);
                try {
                    // The intent targets the service by action plus package, not by an explicit
                    // component.
                    Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                    intent.setPackage("com.huawei.hwid");
                    if (connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE)) {
                        try {
                            IBinder binder = connector.binderQueue.take();
                            // OaidClient wraps the raw binder, and both getOaid and isLimited go
                            // through it.
                            OaidClient client = new OaidClient();
                            client.binder = binder;
                            String value = client.getOaid();
                            oaid = value;
                            Logger.log("HWDeviceIDHelper", "getOAID oaid:" + value + "--boos:" + client.isLimited());
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            connector.context.unbindService(connector.connection);
                        }
                    }
                } catch (Exception e) {
                    Logger.log("HWDeviceIDHelper", "getOAID hw service not found");
                    e.printStackTrace();
                }
                OaidState.oaid = oaid;
                break;
            }
            default: {
                // Unmatched manufacturers fall back to two system properties. The connector lookup
                // runs when the freeme label equals FREEMEOS ignoring case, or when ssui.product
                // is non-empty and not unknown.
                String freemeLabel = OaidState.getSystemProperty("ro.build.freeme.label");
                if (TextUtils.isEmpty(freemeLabel) || !freemeLabel.equalsIgnoreCase("FREEMEOS")) {
                    String ssuiProduct = OaidState.getSystemProperty("ro.ssui.product");
                    // For example, an empty freeme label plus ssui.product "unknown" breaks out
                    // here without assigning OaidState.oaid. Whatever value it already held is
                    // then logged and checked below.
                    if (TextUtils.isEmpty(ssuiProduct) || ssuiProduct.equalsIgnoreCase("unknown")) {
                        break;
                    }
                }
                OaidState.oaid = new DeviceIdConnector((Context) this.target, 21).getOaid();
                break;
            }
        }
        Logger.log("OAIDHelper", "time:" + (System.currentTimeMillis() - currentTimeMillis));
        Logger.log("OAIDHelper", "manufacturer:" + manufacturer + "--OAID:" + OaidState.oaid);
        // A null or empty result marks the lookup as failed and is not saved.
        if (TextUtils.isEmpty(OaidState.oaid)) {
            OaidState.failed = true;
        } else {
            // A non-empty value is persisted under ks_oaid through JsonHelper.saveString.
            JsonHelper.saveString((Context) this.target, "ks_oaid", OaidState.oaid);
        }
        try {
            // The listener is called on success and on failure, with the empty or null value in
            // the failure case. Its exceptions are caught so that fetching is still cleared.
            OAIDListener oAIDListener = OaidState.listener;
            if (oAIDListener != null) {
                oAIDListener.OnOAIDValid(OaidState.oaid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fetching is cleared last, after the result is stored and the listener has returned.
        OaidState.fetching = false;
    }
}
