/*
 * Assigns a long key to each Flutter engine or plugin binding and caches it in weak maps, so
 * entries disappear once their key objects are collected. A binding's key is its engine id, read
 * through a reflectively found getEngineId, when that is present and nonzero. Otherwise the key
 * comes from the binding's messenger, which gets a synthetic negative number counting down from
 * -1. keyOf(FlutterEngine) stores a nonzero id against the engine's DartExecutor, so a later
 * messenger lookup with that same object returns it. Synchronized methods on the single INSTANCE
 * guard the maps and the counter.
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
final class MessagesAsyncPigeonEngineKeys {
    public static final long NO_KEY = Long.MIN_VALUE;

    public static final MessagesAsyncPigeonEngineKeys INSTANCE = new MessagesAsyncPigeonEngineKeys();

    /**
     * A null result fails unboxing and a non-Long result fails the cast; both are caught. A zero
     * id is treated as absent, like a missing method.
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
     * Null when FlutterPluginBinding has no public getEngineId.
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
     * Example: the first unseen messenger gets -1 and the next gets -2. A messenger seen again
     * keeps its key while it stays in the map.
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
        // A nonzero id replaces any synthetic key stored earlier for this executor.
        if (id == 0L) return keyOfMessenger(engine.getDartExecutor());
        messengerKeys.put(engine.getDartExecutor(), Long.valueOf(id));
        return id;
    }

    public final synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
        Long obj = bindingKeys.get(binding);
        // The key is computed once per binding, so reflection runs at most once for each. The
        // nested keyOfMessenger call takes the same monitor again, which is allowed.
        if (obj == null) {
            obj = Long.valueOf(INSTANCE.computeKey(binding));
            bindingKeys.put(binding, obj);
        }
        return obj.longValue();
    }

    private MessagesAsyncPigeonEngineKeys() {
    }

    /**
     * findEngineIdMethod is passed to SynchronizedLazy and read through getValue.
     */
    private static final LazyValue<Method> engineIdMethod =
            new SynchronizedLazy<>(MessagesAsyncPigeonEngineKeys::findEngineIdMethod);

    private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap();

    private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys = new WeakHashMap();

    /**
     * Changed only inside keyOfMessenger, under the instance lock.
     */
    private static long nextSyntheticKey = -1;
}
