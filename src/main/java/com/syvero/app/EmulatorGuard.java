/*
 * Decides whether the app runs on an emulator or virtual machine by OR-ing five checks in
 * isBlocked: Build string fields, the primary ABI, system properties, marker files plus
 * /proc/cpuinfo, and installed packages. The checks short-circuit in that order, so the in-memory
 * Build and ABI tests run before any file system or package lookup. Errors inside prop, textHas
 * and packageHit are turned into "no hit", so only a positive match blocks. prop reads properties
 * by reflection and is public for other callers.
 */
package com.syvero.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import unnamed.Lists;
import unnamed.Logger;
import unnamed.ObjectUtils;
import unnamed.Sets;
import unnamed.Strings;

public final class EmulatorGuard {
    public static final EmulatorGuard INSTANCE = new EmulatorGuard();

    private EmulatorGuard() {
    }

    private final boolean buildHit() {
        // Locale.ROOT keeps the lowering independent of the device language, so matches don't
        // change with locale-specific case rules.
        String lowerFingerprint = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String lowerModel = Build.MODEL.toLowerCase(Locale.ROOT);
        String lowerManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String lowerBrand = Build.BRAND.toLowerCase(Locale.ROOT);
        String lowerDevice = Build.DEVICE.toLowerCase(Locale.ROOT);
        String lowerProduct = Build.PRODUCT.toLowerCase(Locale.ROOT);
        String lowerHardware = Build.HARDWARE.toLowerCase(Locale.ROOT);
        String lowerBoard = Build.BOARD.toLowerCase(Locale.ROOT);
        String lowerBootloader = Build.BOOTLOADER.toLowerCase(Locale.ROOT);
        String lowerHost = Build.HOST.toLowerCase(Locale.ROOT);
        // A "generic" prefix or "vbox" anywhere hits; "test-keys" alone does not and must appear
        // together with "sdk".
        if (lowerFingerprint.startsWith("generic") || Strings.contains(lowerFingerprint, "vbox") || (Strings.contains(lowerFingerprint, "test-keys") && Strings.contains(lowerFingerprint, "sdk"))) {
            return true;
        }
        if (Strings.contains(lowerModel, "google_sdk") || Strings.contains(lowerModel, "emulator") || Strings.contains(lowerModel, "android sdk built for") || Strings.contains(lowerModel, "sdk_gphone")) {
            return true;
        }
        if (Strings.contains(lowerManufacturer, "genymotion") || Strings.contains(lowerManufacturer, "genymobile")) {
            return true;
        }
        // A manufacturer match alone is not enough here; the product must match as well.
        if (Strings.contains(lowerManufacturer, "netease") && Strings.contains(lowerProduct, "mumu")) {
            return true;
        }
        // A generic brand only counts together with a generic device; product is compared exactly
        // for "google_sdk" but by substring for the others.
        if ((lowerBrand.startsWith("generic") && lowerDevice.startsWith("generic")) || lowerProduct.equals("google_sdk") || Strings.contains(lowerProduct, "sdk_gphone") || Strings.contains(lowerProduct, "vbox") || Strings.contains(lowerProduct, "emulator") || Strings.contains(lowerProduct, "simulator") || Strings.contains(lowerProduct, "windows_x86") || Strings.contains(lowerModel, "subsystem for android")) {
            return true;
        }
        // Each hint is searched as a substring in each of the seven fields, so for example a
        // hardware value of "ranchu64" hits on "ranchu".
        List<String> hints = Lists.asList("goldfish", "ranchu", "vbox86", "nox", "ttvm", "genymotion", "bluestacks", "leidian", "ldplayer", "ldmnq", "nemud", "microvirt", "memu", "vmware", "virtualbox");
        List<String> values = Lists.asList(lowerHardware, lowerProduct, lowerBoard, lowerBootloader, lowerDevice, lowerManufacturer, lowerHost);
        for (String hint : hints) {
            for (String item : values) {
                if (Strings.contains(item, hint)) {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean abiHit() {
        String[] abis = Build.SUPPORTED_ABIS;
        // Only abis[0] is checked: "x86_64" there hits even if ARM ABIs follow, and an empty array
        // counts as no hit.
        String first = abis.length == 0 ? null : abis[0];
        if (first != null) {
            String abi = first.toLowerCase(Locale.ROOT);
            return abi.equals("x86") || abi.equals("x86_64");
        }
        return false;
    }

    private final boolean propertyHit() {
        // prop returns "" on failure, so an unreadable property never equals "1".
        if (ObjectUtils.equals(prop("ro.kernel.qemu"), "1") || ObjectUtils.equals(prop("ro.boot.qemu"), "1")) {
            return true;
        }
        String hardware = prop("ro.hardware").toLowerCase(Locale.ROOT);
        // Exact set match on ro.hardware, unlike ro.boot.hardware below, which is matched by
        // substring.
        if (Sets.setOf("goldfish", "ranchu", "vbox86", "nox", "ttvm_x86").contains(hardware)) {
            return true;
        }
        String bootHardware = prop("ro.boot.hardware").toLowerCase(Locale.ROOT);
        return Strings.contains(bootHardware, "goldfish") || Strings.contains(bootHardware, "ranchu") || Strings.contains(bootHardware, "vbox");
    }

    /**
     * Reads the file only if it exists and is at most 200000 bytes, then searches the lower-cased
     * text; a missing, oversized or unreadable file gives false.
     */
    private final boolean textHas(String path, String needle) {
        try {
            File file = new File(path);
            if (file.exists() && file.length() <= 200000L) {
                String text = Logger.readFile(file).toLowerCase(Locale.ROOT);
                return Strings.contains(text, needle);
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private final boolean fileHit() {
        // Any single existing path is enough; the loop stops at the first one found.
        List<String> emulatorPaths = Lists.asList("/dev/socket/qemud", "/dev/qemu_pipe", "/dev/socket/genyd", "/dev/socket/baseband_genyd", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/vboxguest", "/dev/vboxuser", "/system/bin/nox-prop", "/system/lib/libnoxspeedup.so", "/fstab.nox", "/system/bin/ldinit", "/system/lib/libldutils.so", "/system/bin/nemuVM-prop", "/system/bin/nemu-prop", "/system/bin/microvirt-prop", "/system/bin/memud", "/system/bin/andy-prop", "/fstab.andy");
        for (String path : emulatorPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // Reached only when none of the marker paths exist.
        return textHas("/proc/cpuinfo", "goldfish") || textHas("/proc/cpuinfo", "ranchu");
    }

    private final boolean packageHit(Context context) {
        // A package counts as installed when getPackageInfo returns without throwing; the
        // not-found exception is caught and the next name is tried.
        List<String> emulatorPackages = Lists.asList("com.bluestacks", "com.bluestacks.appmart", "com.bignox.app", "com.vphone.launcher", "com.microvirt.launcher", "com.microvirt.launcher2", "com.mumu.launcher", "com.netease.mumu.cloner", "com.ldmnq.launcher3", "com.genymotion.superuser", "com.google.android.launcher.layouts.genymotion");
        PackageManager packageManager = context.getPackageManager();
        for (String pkg : emulatorPackages) {
            try {
                packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    // Reads a system property through the hidden android.os.SystemProperties API.
    public final String prop(String key) {
        // Any reflection failure or a non-String result yields "" rather than null, so callers can
        // call toLowerCase on the result directly.
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            Object result = method.invoke(null, key);
            return result instanceof String ? (String) result : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public final boolean isBlocked(Context context) {
        // Returns true at the first check that hits, skipping the rest, including the file and
        // package lookups.
        return buildHit() || abiHit() || propertyHit() || fileHit() || packageHit(context);
    }
}
