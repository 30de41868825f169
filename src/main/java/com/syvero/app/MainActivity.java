/*
 * Hosts the Flutter UI and links three method channels, device, kuaishou and alipay, to native
 * helpers. onCreate asks EmulatorGuard before super.onCreate and, when blocked, starts
 * GateActivity in a cleared task and finishes itself. Device calls return the ids from DeviceIds,
 * install permission and a download directory, and hand an APK to the system installer through a
 * FileProvider URI. Kuaishou calls go to KuaishouMonitor with missing strings replaced by empty
 * ones. Alipay "pay" checks its input and the SDK class, then runs PayRunnable on a new thread.
 */
package com.syvero.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.window.SplashScreenView;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Objects;

import kotlin.Unit;

import unnamed.PayRunnable;

public final class MainActivity extends FlutterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up, the exit listener removes the splash view at once, so no exit
            // animation of its own is played.
            getSplashScreen().setOnExitAnimationListener((SplashScreenView view) -> view.remove());
        }
        // The guard result is read before super.onCreate, but creation still completes; a blocked
        // run then launches GateActivity with NEW_TASK and CLEAR_TASK and finishes this activity.
        boolean blocked = EmulatorGuard.INSTANCE.isBlocked(this);
        super.onCreate(savedInstanceState);
        if (blocked) {
            startActivity(new Intent(this, GateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each channel uses the engine's binary messenger. The channel names must match the Dart
        // side. Each handler is a static method that gets this activity as host.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.syvero.app/device").setMethodCallHandler(
                (MethodCall c, MethodChannel.Result r) -> deviceCall(MainActivity.this, c, r));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.syvero.app/kuaishou").setMethodCallHandler(
                (MethodCall c, MethodChannel.Result r) -> kuaishouCall(MainActivity.this, c, r));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.syvero.app/alipay").setMethodCallHandler(
                (MethodCall c, MethodChannel.Result r) -> alipayCall(MainActivity.this, c, r));
    }

    private static void deviceCall(MainActivity host, MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "ids":
                // "ids" replies later, from the DeviceIds callback. Returning Unit.INSTANCE
                // satisfies the Kotlin function type.
                DeviceIds.INSTANCE.read(host, map -> {
                    result.success(map);
                    return Unit.INSTANCE;
                });
                break;
            case "canInstall":
                result.success(host.canInstallPackages());
                break;
            case "updateDir":
                // The app-specific external directory can be null when shared storage is
                // unavailable, so the internal files directory is used instead. The mkdirs result
                // is ignored.
                File dir = host.getExternalFilesDir(null);
                if (dir == null) dir = host.getFilesDir();
                if (!dir.exists()) dir.mkdirs();
                result.success(dir.getAbsolutePath());
                break;
            case "install":
                // A missing path becomes "". installApk then reports "missing", because new
                // File("") does not exist.
                String path = call.argument("path");
                host.installApk(path == null ? "" : path, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private static void kuaishouCall(MainActivity host, MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "init":
                String appId = call.argument("appId");
                String appName = call.argument("appName");
                String appChannel = call.argument("appChannel");
                // enableLog counts as on only when it is exactly Boolean.TRUE. Null or the string
                // "true" both give false.
                Object log = call.argument("enableLog");
                String oaid = call.argument("oaid");
                result.success(KuaishouMonitor.INSTANCE.init(host,
                        appId == null ? "" : appId,
                        appName == null ? "" : appName,
                        appChannel == null ? "" : appChannel,
                        Objects.equals(log, Boolean.TRUE),
                        oaid == null ? "" : oaid));
                break;
            case "register":
                result.success(KuaishouMonitor.INSTANCE.onRegister());
                break;
            case "active":
                result.success(KuaishouMonitor.INSTANCE.onAppActive());
                break;
            case "callback":
                result.success(KuaishouMonitor.INSTANCE.callback(host));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private static void alipayCall(MainActivity host, MethodCall call, MethodChannel.Result result) {
        // Any method other than "pay", including a null one, is not implemented.
        if (!Objects.equals(call.method, "pay")) {
            result.notImplemented();
            return;
        }
        String order = call.argument("orderInfo");
        if (order == null) order = "";
        // A missing or empty orderInfo fails with code "empty" before the SDK is checked.
        if (order.length() == 0) {
            result.error("empty", "未返回支付信息", null);
            return;
        }
        // The Alipay SDK may be missing from this build.
        try {
            // Catching Throwable also maps linkage errors from loading the class to the "missing"
            // error.
            Class.forName("com.alipay.sdk.app.PayTask");
        } catch (Throwable e) {
            result.error("missing", "当前安装包未包含支付宝", null);
            return;
        }
        // The handler returns without waiting. Replying through result is left to PayRunnable.
        new Thread(new PayRunnable(host, order, result, 0)).start();
    }

    private boolean canInstallPackages() {
        // Below API 26 there is no per-app unknown-sources permission, so installing counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private void installApk(String path, MethodChannel.Result result) {
        try {
            File file = new File(path);
            // A missing file or a zero-length file fails before any permission check.
            if (!file.exists() || file.length() <= 0) {
                result.error("missing", "更新包不存在", null);
                return;
            }
            if (!canInstallPackages()) {
                // Opens the unknown-sources settings page for this package and replies false. Dart
                // has to call install again after the user grants permission.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.success(false);
                return;
            }
            // The authority must equal the package name plus ".fileprovider". getUriForFile throws
            // for files outside the provider's paths, and the catch below reports that as
            // "install".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setClipData(ClipData.newRawUri("apk", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Besides the ClipData and flag on the intent, every activity that can handle the
            // intent gets an explicit read grant on the URI.
            for (ResolveInfo item : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(item.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
            result.success(true);
        } catch (Exception e) {
            // The exception message is passed as the error detail and may be null.
            result.error("install", e.getMessage(), null);
        }
    }
}
