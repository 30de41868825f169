/*
 * Wraps the TurboAgent monitoring SDK in calls that return a result map with a numeric code and a
 * msg or callback value instead of throwing. init must succeed first: it writes the OAID to a
 * preferences file, builds a TurboConfig by reflection and sets the static inited flag that event
 * checks before reporting onAppActive or onRegister. Codes used are 0 for success, -2 for a caught
 * failure, -3 for an unavailable SDK, -10 when not initialised and -11 for an empty appId.
 */
package com.syvero.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import kwai.h.b;

import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.Strings;

public final class KuaishouMonitor {
  public static final KuaishouMonitor INSTANCE = new KuaishouMonitor();
  /**
   * Set only after TurboAgent.init returns and never reset, so one successful init per process;
   * volatile so other threads see it.
   */
  private static volatile boolean inited;
  private static final String tag = "KSMonitor";

  private KuaishouMonitor() {
  }

  private final boolean available() {
    return true;
  }

  // Reads the callback value embedded in the installed APK through the SDK's reader.
  private final String readApk(Context context) {
    // The trimmed APK path comes from ApplicationInfo.sourceDir; with no path the reader is never
    // called and "" is returned.
    String source = null;
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    String sourceDir = applicationInfo != null ? applicationInfo.sourceDir : null;
    if (sourceDir != null) {
      source = Strings.trim(sourceDir).toString();
    }
    if (source == null) {
      source = "";
    }
    if (source.length() == 0) {
      return "";
    }
    try {
      Method method = b.class.getMethod("a", File.class);
      Object value = method.invoke(null, new File(source));
      String text = value instanceof String ? (String) value : null;
      String trimmed = text != null ? Strings.trim(text).toString() : null;
      return trimmed != null ? trimmed : "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * Calls a public static no-argument method by name and returns its trimmed String result; a
   * missing class or method, any thrown error or a non-String result all yield "".
   */
  private final String readStatic(String className, String methodName) {
    try {
      Class<?> clazz = Class.forName(className);
      Method method = clazz.getMethod(methodName);
      Object value = method.invoke(null);
      String str = value instanceof String ? (String) value : null;
      String trimmed = str != null ? Strings.trim(str).toString() : null;
      return trimmed != null ? trimmed : "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  private final Map<String, Object> event(String methodName) {
    if (!available()) {
      return MapUtils.mapOf(new KeyValue("code", -3), new KeyValue("msg", "当前安装包未包含快手监测 SDK"));
    }
    // Before a successful init, events return -10 and nothing reaches the SDK.
    if (!inited) {
      return MapUtils.mapOf(new KeyValue("code", -10), new KeyValue("msg", "SDK 未初始化"));
    }
    try {
      Method method = TurboAgent.class.getMethod(methodName);
      method.invoke(null);
      Log.d(tag, methodName);
      return MapUtils.mapOf(new KeyValue("code", 0), new KeyValue("msg", "ok"));
    } catch (Throwable e) {
      String reason = e.getMessage();
      if (reason == null) {
        reason = "事件发送失败";
      }
      return MapUtils.mapOf(new KeyValue("code", -2), new KeyValue("msg", reason));
    }
  }

  /**
   * A blank OAID leaves any stored ks_oaid untouched instead of clearing it; commit writes
   * synchronously, so the values are stored before the SDK is configured.
   */
  private final void prepare(Context context, String oaid, boolean resetRegister) {
    SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences("ks_turbo_sdk_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    String value = Strings.trim(oaid).toString();
    if (value.length() > 0) {
      editor.putString("ks_oaid", value);
    }
    // init passes its debug flag here, so a debug init also resets the stored register flag to
    // false.
    if (resetRegister) {
      editor.putBoolean("ks_register_success", false);
    }
    editor.commit();
  }

  public final Map<String, Object> callback(Context context) {
    CharSequence staticCallback = readStatic("kwai.a.e", "g");
    CharSequence apkCallback = readApk(context);
    // readApk always runs, but its value is used only when the static value is empty; for example
    // static "" and APK "abc" give callback "abc".
    CharSequence value = staticCallback.length() == 0 ? apkCallback : staticCallback;
    return MapUtils.mapOf(new KeyValue("code", 0), new KeyValue("callback", value));
  }

  public final Map<String, Object> init(Context context, String appId, String appName,
      String channel, boolean debug, String oaid) {
    String trimmedAppId = Strings.trim(appId).toString();
    if (!available()) {
      return MapUtils.mapOf(new KeyValue("code", -3), new KeyValue("msg", "当前安装包未包含快手监测 SDK"));
    }
    // Checks run in order: availability, empty appId, then already inited, so a repeated init with
    // a blank appId still reports -11.
    if (trimmedAppId.length() == 0) {
      return MapUtils.mapOf(new KeyValue("code", -11), new KeyValue("msg", "appId is empty"));
    }
    // A repeated init returns success without applying the new settings or touching preferences.
    if (inited) {
      return MapUtils.mapOf(new KeyValue("code", 0), new KeyValue("msg", "already inited"));
    }
    try {
      prepare(context, oaid, debug);

      // The SDK config is built and applied through reflection.
      Object builder = TurboConfig.TurboConfigBuilder.class.getMethod("create", Context.class).invoke(null, context.getApplicationContext());
      builder = TurboConfig.TurboConfigBuilder.class.getMethod("setAppId", String.class).invoke(builder, trimmedAppId);

      String finalAppName = Strings.trim(appName).toString();
      // A blank appName falls back to the trimmed appId, for example appId " 123 " with an empty
      // name gives name "123"; a blank channel falls back to the package name.
      if (finalAppName.length() == 0) finalAppName = trimmedAppId;
      builder = TurboConfig.TurboConfigBuilder.class.getMethod("setAppName", String.class).invoke(builder, finalAppName);

      String finalChannel = Strings.trim(channel).toString();
      if (finalChannel.length() == 0) finalChannel = context.getPackageName();
      builder = TurboConfig.TurboConfigBuilder.class.getMethod("setAppChannel", String.class).invoke(builder, finalChannel);

      builder = TurboConfig.TurboConfigBuilder.class.getMethod("setEnableDebug", boolean.class).invoke(builder, debug);

      Object config = TurboConfig.TurboConfigBuilder.class.getMethod("build").invoke(builder);
      TurboAgent.class.getMethod("init", TurboConfig.class).invoke(null, config);

      // Any failure above skips this line and leaves inited false, so init can be called again.
      inited = true;
      Log.d(tag, "register sdk success");
      return MapUtils.mapOf(new KeyValue("code", 0), new KeyValue("msg", "ok"));
    } catch (Throwable e) {
      String reason = e.getMessage();
      if (reason == null) {
        reason = "init failed";
      }
      return MapUtils.mapOf(new KeyValue("code", -2), new KeyValue("msg", reason));
    }
  }

  public final Map<String, Object> onAppActive() {
    return event("onAppActive");
  }

  public final Map<String, Object> onRegister() {
    return event("onRegister");
  }
}
