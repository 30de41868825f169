/*
 * Robolectric tests for OaidFetcher, a Runnable whose int kind decides what run does with the
 * object passed beside it. Kind 8 finds an OAID from Build.MANUFACTURER through a bound vendor
 * binder, a content provider or a Settings value, and the tests check that it reaches OaidState,
 * the shared preferences and the listener. Kinds 6 and 7 post JSON to a local HttpServer that the
 * syvero.http.base property points at, and kinds 0 to 5 forward to their target. OaidState is
 * static, so setUp resets it before every test and tearDown unhooks the listener and the property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.syvero.app.AppStart;
import com.syvero.app.KuaishouMonitor;
import com.syvero.app.MainActivity;

import io.flutter.embedding.android.FlutterFragment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** J12 to J15: OaidFetcher's vendor lookup, its two requests and its other runnables. */
@RunWith(RobolectricTestRunner.class)
public class OaidFetcherTest {
    /**
     * Robolectric's application, whose shadow decides which binder bindService hands out and which
     * packages and intents resolve.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every value the OaidState listener received, in order; assertFound expects exactly one.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One "URI body" string per request the local server got, in arrival order; sent reads them by
     * index.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        // The static fields outlive a test, so a value or failure from an earlier test would
        // otherwise satisfy the asserts.
        OaidState.oaid = null;
        OaidState.failed = false;
        // Set to true so each test can see the fetcher clear it when it finishes.
        OaidState.fetching = true;
        OaidState.listener = heard::add;
    }

    @After
    public void tearDown() {
        OaidState.listener = null;
        // The property points requests at this test's server; leaving it set would send later
        // tests to a stopped port.
        System.clearProperty("syvero.http.base");
        if (server != null) {
            server.stop(0);
        }
    }

    private static void manufacturer(String name) {
        // MANUFACTURER is a static final field, so it is written by reflection; the fetcher picks
        // its vendor branch from it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", name);
    }

    // The binder lookups wait for onServiceConnected, which comes on the main looper.
    private static void runOffMainThread(Runnable task) throws InterruptedException {
        // The loop idles the main looper and then waits up to 10 ms for the worker, so main-thread
        // callbacks the worker is waiting on get to run; it returns only once the task has ended.
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }

    private void assertFound(String oaid) {
        // A successful lookup must store the OAID, persist it under ks_turbo_sdk_pref/ks_oaid,
        // notify the listener once and clear fetching.
        assertEquals(oaid, OaidState.oaid);
        assertFalse(OaidState.failed);
        assertEquals(oaid, app.getSharedPreferences("ks_turbo_sdk_pref", 0).getString("ks_oaid", null));
        assertEquals(Collections.singletonList(oaid), heard);
        assertFalse(OaidState.fetching);
    }

    /** A vendor service that answers each code with the reply's exception header and one value. */
    private static Binder service(String token, Object... answers) {
        // Transaction code n answers answers[n - 1]: for example, service(token, "hw-oaid", 1)
        // gives "hw-oaid" for code 1 and the int 1 for code 2. enforceInterface throws on a
        // different descriptor, and a code past the array throws on the index, so either fails the
        // test.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(token);
                reply.writeNoException();
                Object answer = answers[code - 1];
                if (answer instanceof Integer) {
                    reply.writeInt((Integer) answer);
                } else {
                    reply.writeString((String) answer);
                }
                return true;
            }
        };
    }

    @Test
    public void huaweiServiceAnswersTheIdsJob() throws Exception {
        // The OAID is asked for through the app's own method channel, as the Dart side would, and
        // must come back in the reply map as well as in OaidState.
        manufacturer("HUAWEI");
        // bindService for this component now yields the binder below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.huawei.hwid", "OpenIdsService"),
                service("com.uodis.opendevice.aidl.OpenDeviceIdentifierService", "hw-oaid", 1));
        MainActivity main = AppStart.launch();
        AppStart.Reply reply = AppStart.call(main, "com.syvero.app/device", "ids", Collections.emptyMap());
        assertEquals("hw-oaid", ((Map<?, ?>) reply.value).get("oaid"));
        assertFound("hw-oaid");
    }

    public static final class VivoProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row in a "value" column: "vivo-oaid" only when the queried URI ends in OAID,
            // else an empty string, so a wrong URI shows up as a missing OAID.
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            cursor.addRow(new Object[]{uri.getLastPathSegment().equals("OAID") ? "vivo-oaid" : ""});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void vivoProviderAnswers() {
        manufacturer("vivo");
        // Registers the provider under this authority so ContentResolver queries for it reach
        // VivoProvider; the query needs no service callback, so run is called on the test thread.
        Robolectric.setupContentProvider(VivoProvider.class, "com.vivo.vms.IdProvider");
        new OaidFetcher(8, app).run();
        assertFound("vivo-oaid");
    }

    @Test
    public void motorolaUsesTheLenovoService() throws Exception {
        manufacturer("motorola");
        // Only one answer is given, so only transaction code 1 is expected for this branch.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.zui.deviceidservice", "DeviceidService"),
                service("com.zui.deviceidservice.IDeviceidInterface", "moto-oaid"));
        // Binding waits for onServiceConnected on the main looper, which a direct run on the test
        // thread would never let through.
        runOffMainThread(new OaidFetcher(8, app));
        assertFound("moto-oaid");
    }

    @Test
    public void unknownManufacturerFails() {
        // A maker with no branch must end with failed set and fetching cleared; the OAID itself is
        // not checked.
        manufacturer("acme");
        new OaidFetcher(9, app).run();
        assertTrue(OaidState.failed);
        assertFalse(OaidState.fetching);
    }

    @Test
    public void honorTakesSettingsElseTheServiceCallback() throws Exception {
        manufacturer("HONOR");
        // A non-empty Settings.Global "oaid" is taken as is, with no service bound.
        Settings.Global.putString(app.getContentResolver(), "oaid", "honor-set");
        new OaidFetcher(8, app).run();
        assertEquals("honor-set", OaidState.oaid);

        // An empty setting sends the fetcher on to the service, which it can only find once the
        // package is installed and an intent with this action and package resolves to the
        // component.
        Settings.Global.putString(app.getContentResolver(), "oaid", "");
        PackageInfo honorId = new PackageInfo();
        honorId.packageName = "com.hihonor.id";
        shadowOf(app.getPackageManager()).installPackage(honorId);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.hihonor.id";
        resolveInfo.serviceInfo.name = "HnOaIdService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.hihonor.id.HnOaIdService").setPackage("com.hihonor.id"), resolveInfo);
        // The service reads the callback binder from the request and, before replying, calls it
        // back with transaction code 2. The callback parcel holds the callback's interface token,
        // two ints and then the Bundle; the Bundle carries oa_id_flag for request code 2 and
        // oa_id_limit_state for any other code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.hihonor.id", "HnOaIdService"), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                data.enforceInterface("com.hihonor.cloudservice.oaid.IOAIDService");
                IBinder callback = data.readStrongBinder();
                reply.writeNoException();
                Bundle bundle = new Bundle();
                if (code == 2) {
                    bundle.putString("oa_id_flag", "honor-svc");
                } else {
                    bundle.putBoolean("oa_id_limit_state", false);
                }
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("com.hihonor.cloudservice.oaid.IOAIDCallBack");
                answer.writeInt(0);
                answer.writeInt(1);
                bundle.writeToParcel(answer, 0);
                // Rewinds the parcel so the callback reads from the token onward.
                answer.setDataPosition(0);
                callback.transact(2, answer, Parcel.obtain(), 0);
                answer.recycle();
                return true;
            }
        });
        // The settings round above already told the listener "honor-set", and assertFound expects
        // only the service's value.
        heard.clear();
        runOffMainThread(new OaidFetcher(8, app));
        assertFound("honor-svc");
    }

    private void startServer() throws Exception {
        // Port 0 lets the system choose a free port on loopback; the chosen port is read back
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records path, query and body, and always answers 200 with {"result":1}, whatever was
        // sent.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            requests.add(exchange.getRequestURI() + " " + body.toString(StandardCharsets.UTF_8.name()));
            byte[] answer = "{\"result\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("syvero.http.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private JSONObject sent(int index, String path) throws Exception {
        // Each entry is the URI, one space, then the body, so the JSON starts right after the path
        // and its space.
        String request = requests.get(index);
        assertTrue(request, request.startsWith(path + " "));
        return new JSONObject(request.substring(path.length() + 1));
    }

    @Test
    public void gameEventSendsOnlyMeaningfulFields() throws Exception {
        startServer();
        GameEventData zero = new GameEventData();
        zero.actionType = "pay";
        zero.actionName = "buy_gems";
        zero.purchaseAmount = 0.0d;
        zero.gameRoleName = "";
        // A purchaseAmount of 0.0 is still sent, while the empty gameRoleName and the ints left
        // unset are not.
        new OaidFetcher(6, zero).run();
        JSONObject body = sent(0, "/api/v2/sdk/log?token=YOUR_TOKEN");
        assertEquals("pay", body.getString("actionType"));
        assertEquals("buy_gems", body.getString("actionName"));
        assertEquals(0.0d, body.getDouble("purchaseAmount"), 0.0d);
        for (String key : new String[]{"gameDuration", "gameRoleName", "gameGrade", "vipLevel", "server_type"}) {
            assertFalse(key, body.has(key));
        }
        // The runnable logs each answer under TaskWrapper, and this line must carry the server's
        // 200.
        assertTrue(ShadowLog.getLogsForTag("TaskWrapper").get(0).msg.startsWith("kind 14 answer 200"));

        GameEventData full = new GameEventData();
        full.gameDuration = 30;
        full.gameRoleName = "hero";
        full.gameGrade = 2;
        full.vipLevel = 3;
        full.serverType = 4;
        new OaidFetcher(6, full).run();
        body = sent(1, "/api/v2/sdk/log?token=YOUR_TOKEN");
        // Left unset, purchaseAmount is not sent at all.
        assertFalse(body.has("purchaseAmount"));
        // assertEquals compares objects here, so gameDuration must come back from the JSON as an
        // Integer 30, not as 30.0.
        assertEquals(30, body.get("gameDuration"));
        assertEquals("hero", body.getString("gameRoleName"));
        assertEquals(4, body.getInt("server_type"));
    }

    @Test
    public void configRequestSendsTheInitAppId() throws Exception {
        startServer();
        // The flag is reset so the init call below runs its setup again, even if an earlier test
        // already did so.
        ReflectionHelpers.setStaticField(KuaishouMonitor.class, "inited", false);
        MainActivity main = AppStart.launch();
        // The appId given to the channel's init must reach the config request that kind 7 builds.
        AppStart.call(main, "com.syvero.app/kuaishou", "init", Collections.singletonMap("appId", "ks-app-5"));
        new OaidFetcher(7, null).run();
        JSONObject body = sent(0, "/rest/config/client/v1/open/sdkGatherConfig");
        assertEquals(-1.0d, body.getDouble("sdkVersion"), 0.0d);
        assertEquals("1.0.17", body.getString("version"));
        assertEquals("ks-app-5", body.getString("appId"));
        assertTrue(ShadowLog.getLogsForTag("TaskWrapper").get(0).msg.startsWith("kind 15 answer 200"));
    }

    @Test
    public void otherKindsReachTheirTargets() {
        List<String> reached = new ArrayList<>();
        // Kind 0 must call startPostponedEnterTransition on the fragment.
        new OaidFetcher(0, new FlutterFragment() {
            @Override
            public void startPostponedEnterTransition() {
                reached.add("fragment");
            }
        }).run();
        // Kind 1 must call callStartTransitionListener with false.
        new OaidFetcher(1, new androidx.fragment.app.m() {
            @Override
            public void callStartTransitionListener(boolean z) {
                reached.add("m " + z);
            }
        }).run();
        androidx.fragment.app.h controller = new androidx.fragment.app.h() {
            @Override
            public void e() {
                reached.add("h");
            }
        };
        // Kind 2 runs twice, once with b empty and once with one entry, and only one of the two
        // runs may reach e().
        new OaidFetcher(2, controller).run();
        controller.b.add("op");
        new OaidFetcher(2, controller).run();
        // Kind 3 must call z with true.
        new OaidFetcher(3, new androidx.fragment.app.y() {
            @Override
            public void z(boolean z) {
                reached.add("y " + z);
            }
        }).run();
        new OaidFetcher(4, (Retryable) () -> reached.add("retry")).run();
        // Kind 5 runs the TaskWrapper, whose callback must receive code 0 and "json parse error".
        new OaidFetcher(5, new TaskWrapper(0, new CallbackWrapper((code, message) -> reached.add(code + " " + message)))).run();
        // The list also fixes the order in which the kinds reached their targets.
        assertEquals(java.util.Arrays.asList("fragment", "m false", "h", "y true", "retry", "0 json parse error"), reached);
    }
}
