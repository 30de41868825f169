/*
 * Calls MainActivity's three channels the way the Dart side does, on whatever MainActivity the
 * gate hands over on a plain Robolectric device. The call helper packs alternating keys and values
 * into the argument map. Each test first sets device state through Robolectric shadows, Settings,
 * preferences or reflection. It then checks the reply fields and the activities MainActivity
 * started.
 */
package com.syvero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.kwai.monitor.log.TurboConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.OaidState;
import unnamed.SdkConfig;

/** J2 to J10: the three channels of MainActivity, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel names as the Dart side sends them; a wrong name gives no answer rather than
     * notImplemented.
     */
    private static final String DEVICE = "com.syvero.app/device";
    private static final String KUAISHOU = "com.syvero.app/kuaishou";
    private static final String ALIPAY = "com.syvero.app/alipay";
    private MainActivity main;

    @Before
    public void setUp() {
        // launch returns null if the gate blocks, and every test would then fail with a
        // NullPointerException.
        main = AppStart.launch();
    }

    /**
     * Keys and values alternate, and an odd count throws ArrayIndexOutOfBoundsException;
     * call(DEVICE, "install", "path", p) sends {path=p}.
     */
    private AppStart.Reply call(String channel, String method, Object... keyValues) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return AppStart.call(main, channel, method, args);
    }

    private static Object get(AppStart.Reply reply, String key) {
        // Casts the success value to a map; an error or notImplemented reply leaves value null and
        // throws NullPointerException here.
        return ((Map<?, ?>) reply.value).get(key);
    }

    @Test
    public void idsFallBackToStoredOaidAndAnswerOnce() throws Exception {
        // Clears any OAID already held in the shared static state, so the read must find one
        // itself.
        OaidState.oaid = null;
        // The spaces around the android id check that it is trimmed: " a1b2 " is answered as
        // "a1b2".
        Settings.Secure.putString(main.getContentResolver(), "android_id", " a1b2 ");
        Settings.Global.putString(main.getContentResolver(), "oaid", "00000000-0000-0000-0000-000000000000");
        // With both settings keys present, the test expects the pps_oaid value as the answer.
        Settings.Global.putString(main.getContentResolver(), "pps_oaid", "pps-1");
        AppStart.Reply reply = call(DEVICE, "ids");
        // Three more seconds of looper time let the timeout and any late source run; answers
        // staying at 1 shows that only the first finish replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, reply.answers);
        assertEquals("a1b2", get(reply, "android_id"));
        assertEquals("pps-1", get(reply, "oaid"));
        assertEquals("com.syvero.app", get(reply, "package_name"));
    }

    @Test
    public void canInstallAndUpdateDir() throws Exception {
        // The shadow flag makes canRequestPackageInstalls return true.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(DEVICE, "canInstall").value);

        // updateDir answers the path of the external files directory, which must exist as a
        // directory.
        File dir = new File((String) call(DEVICE, "updateDir").value);
        assertTrue(dir.isDirectory());
        assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), dir.getAbsolutePath());
    }

    @Test
    public void installOpensTheApkThroughTheFileProvider() throws Exception {
        // The space in the file name checks that the content URI escapes it as %20.
        File apk = new File((String) call(DEVICE, "updateDir").value, "update 2.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // Both a path that does not exist and no path at all answer the error code missing.
        assertEquals("missing", call(DEVICE, "install", "path", apk.getPath() + ".gone").errorCode);
        assertEquals("missing", call(DEVICE, "install").errorCode);

        // Without install permission the call answers false and opens the unknown-sources settings
        // screen for this package instead.
        AppStart.Reply denied = call(DEVICE, "install", "path", apk.getPath());
        assertEquals(false, denied.value);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.syvero.app", settings.getDataString());

        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the call answers true and starts a view intent for the APK.
        assertEquals(true, call(DEVICE, "install", "path", apk.getPath()).value);
        Intent view = shadowOf(main).getNextStartedActivity();
        Uri uri = view.getData();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The file is served under the external_files path of the app's FileProvider authority.
        assertEquals("content://com.syvero.app.fileprovider/external_files/update%202.apk", uri.toString());
        // The installer needs the read grant to open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void adSdkInitEventsAndCallback() throws Exception {
        // Resets KuaishouMonitor's static inited flag, so the test starts uninitialised whatever
        // ran before it.
        ReflectionHelpers.setStaticField(KuaishouMonitor.class, "inited", false);
        // register before init answers code -10, and init with a blank appId answers -11.
        assertEquals(-10, get(call(KUAISHOU, "register"), "code"));
        assertEquals(-11, get(call(KUAISHOU, "init", "appId", " "), "code"));

        // Passes an empty appName and an OAID with spaces around it, to check both defaults and
        // trimming.
        AppStart.Reply init = call(KUAISHOU, "init", "appId", "app-7", "appName", "", "enableLog", true, "oaid", " oa-9 ");
        assertEquals(0, get(init, "code"));
        SharedPreferences prefs = main.getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
        // The OAID is trimmed before it is saved under ks_oaid.
        assertEquals("oa-9", prefs.getString("ks_oaid", null));
        // ks_register_success must be written as false, because the lookup default here is true.
        assertEquals(false, prefs.getBoolean("ks_register_success", true));
        TurboConfig config = SdkConfig.INSTANCE.config;
        assertEquals("app-7", config.appId);
        // An empty appName falls back to the appId, and the channel is the package name.
        assertEquals("app-7", config.appName);
        assertEquals("com.syvero.app", config.appChannel);
        // A second init with another appId answers msg already inited; register and active then
        // answer code 0.
        assertEquals("already inited", get(call(KUAISHOU, "init", "appId", "other"), "msg"));
        assertEquals(0, get(call(KUAISHOU, "register"), "code"));
        assertEquals(0, get(call(KUAISHOU, "active"), "code"));

        File apk = File.createTempFile("base", ".apk");
        // callback reads the comment of the APK at sourceDir, so the test writes a one-entry zip
        // with a comment and points sourceDir at it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
            zip.setComment("channel=ks_42");
        }
        main.getApplicationInfo().sourceDir = apk.getPath();
        AppStart.Reply callback = call(KUAISHOU, "callback");
        assertEquals(0, get(callback, "code"));
        // The whole comment comes back, not just the part after the equals sign.
        assertEquals("channel=ks_42", get(callback, "callback"));
    }

    @Test
    public void payAnswersTheResultOnTheMainThread() throws Exception {
        // A missing orderInfo answers the error code empty.
        assertEquals("empty", call(ALIPAY, "pay").errorCode);
        AppStart.Reply reply = call(ALIPAY, "pay", "orderInfo", "app_id=1&sign=x");
        // The test expects resultStatus 6001, delivered through PayRunnable on the main thread.
        assertEquals("6001", get(reply, "resultStatus"));
    }

    @Test
    public void unknownCallsAreNotImplemented() throws Exception {
        for (String channel : new String[]{DEVICE, KUAISHOU, ALIPAY}) {
            // Both an unknown method name and a null method get notImplemented on every channel.
            assertTrue(call(channel, "nope").notImplemented);
            assertTrue(call(channel, null).notImplemented);
        }
    }
}
