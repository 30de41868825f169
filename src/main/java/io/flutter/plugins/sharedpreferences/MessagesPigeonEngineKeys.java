/*
 * Gives each Flutter engine or plugin binding a long key, cached in WeakHashMaps that drop entries
 * whose keys are collected. For a binding, a reflectively found getEngineId is tried first, and a
 * nonzero result is used. Otherwise the binding's messenger maps to a synthetic key taken from a
 * counter that starts at -1 and decreases. keyOf(FlutterEngine) records a nonzero engine id
 * against the engine's DartExecutor, and falls back to a synthetic key when the id is zero. All
 * map and counter access runs in methods synchronized on INSTANCE.
 */
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

import unnamed.LazyValue;
import unnamed.SynchronizedLazy;

/**
 * Resolves a stable, per-engine key for a plugin binding.
 *
 * <p>The engine id is read reflectively and falls back to the binary messenger
 * identity on engines that lack it.
 */
final class MessagesPigeonEngineKeys {
    public static final long NO_KEY = Long.MIN_VALUE;

    public static final MessagesPigeonEngineKeys INSTANCE = new MessagesPigeonEngineKeys();

    /**
     * A null value fails unboxing and a non-Long value fails the cast. Both are swallowed, and
     * like a zero id they lead to the messenger fallback.
     */
    private final long computeKey(FlutterPlugin.FlutterPluginBinding binding) {
        Method getEngineIdMethod = getGetEngineIdMethod();
        if (getEngineIdMethod != null) {
            try {
                Object engineId = getEngineIdMethod.invoke(binding);
                long id = (Long) engineId;
                if (id != 0L) return id;
            } catch (final Exception ignored) {
            }
        }
        return keyOfMessenger(binding.getBinaryMessenger());
    }

    /**
     * Returns null when the binding class lacks a public getEngineId.
     */
    private static final Method findEngineIdMethod() {
        Method method;
        try {
            method = FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
        } catch (final Exception ignored) {
            method = null;
        }
        return method;
    }

    private final Method getGetEngineIdMethod() {
        return engineIdMethod.getValue();
    }

    /**
     * Example: three distinct new messengers receive -1, -2 and -3 in call order. Repeat calls
     * with one of them return its stored key.
     */
    private final synchronized long keyOfMessenger(Object messenger) {
        Long obj = messengerKeys.get(messenger);
        if (obj == null) {
            long next = nextSyntheticKey;
            nextSyntheticKey = next - 1;
            obj = Long.valueOf(next);
            messengerKeys.put(messenger, obj);
        }
        return obj.longValue();
    }

    public final synchronized long keyOf(FlutterEngine engine) {
        long id = engine.getEngineId();
        // Storing the id overwrites any synthetic key this executor had.
        if (id == 0L) return keyOfMessenger(engine.getDartExecutor());
        messengerKeys.put(engine.getDartExecutor(), Long.valueOf(id));
        return id;
    }

    public final synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
        Long obj = bindingKeys.get(binding);
        // The cache keeps a binding's key fixed after the first call. computeKey re-enters the
        // same lock through keyOfMessenger, which Java permits.
        if (obj == null) {
            obj = Long.valueOf(INSTANCE.computeKey(binding));
            bindingKeys.put(binding, obj);
        }
        return obj.longValue();
    }

    private MessagesPigeonEngineKeys() {
    }

    /**
     * The lookup is deferred to the first getValue call on this SynchronizedLazy.
     */
    private static final LazyValue<Method> engineIdMethod =
            new SynchronizedLazy<>(MessagesPigeonEngineKeys::findEngineIdMethod);

    private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap();

    private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap();

    /**
     * Only decremented in keyOfMessenger while the instance lock is held.
     */
    private static long nextSyntheticKey = -1;
}
