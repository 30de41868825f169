/*
 * Checks that both engine-key classes turn a FlutterEngine or a FlutterPluginBinding into one
 * long: the engine's own id when it is not 0, else a negative key bound to its DartExecutor,
 * reused for an executor already seen and one lower for each new one. check runs the same script
 * against either class through its two keyOf overloads. Expectations are stated relative to the
 * first synthetic key, so they hold whatever keys earlier calls on the shared INSTANCE took.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import java.util.function.ToLongFunction;

import org.junit.Test;

/** J11: both engine-key classes give engine ids, else stable synthetic keys per messenger. */
public class EngineKeysTest {

    private static void check(ToLongFunction<FlutterEngine> ofEngine, ToLongFunction<FlutterPluginBinding> ofBinding) {
        FlutterEngine numbered = new FlutterEngine();
        // Engine ids count up from 1 here, so this engine takes the real-id path.
        assertTrue(numbered.getEngineId() != 0);
        assertEquals(numbered.getEngineId(), ofEngine.applyAsLong(numbered));

        // Returning 0 forces the synthetic path, and each anonymous engine still has its own
        // DartExecutor, so the two must get different keys.
        FlutterEngine first = new FlutterEngine() {
            @Override
            public long getEngineId() {
                return 0;
            }
        };
        FlutterEngine second = new FlutterEngine() {
            @Override
            public long getEngineId() {
                return 0;
            }
        };
        long key = ofEngine.applyAsLong(first);
        assertTrue(key < 0);
        assertEquals(key, ofEngine.applyAsLong(first));
        // A second unseen executor takes the next key down.
        assertEquals(key - 1, ofEngine.applyAsLong(second));

        // A binding's own nonzero id wins over its messenger's key.
        assertEquals(42, ofBinding.applyAsLong(new FlutterPluginBinding(first.getDartExecutor(), 42)));
        assertEquals(key, ofBinding.applyAsLong(new FlutterPluginBinding(first.getDartExecutor(), 0)));
        // With id 0 the messenger decides, and numbered's executor was recorded with its engine id
        // by the ofEngine call above.
        assertEquals(numbered.getEngineId(), ofBinding.applyAsLong(new FlutterPluginBinding(numbered.getDartExecutor(), 0)));
        FlutterPluginBinding fresh = new FlutterPluginBinding(new DartExecutor(), 0);
        // An executor that no engine call has seen gets key - 2, and the same key on the repeat.
        assertEquals(key - 2, ofBinding.applyAsLong(fresh));
        assertEquals(key - 2, ofBinding.applyAsLong(fresh));
    }

    @Test
    public void pigeonEngineKeys() {
        // The target types pick the FlutterEngine overload of keyOf for the first reference and
        // the FlutterPluginBinding overload for the second.
        check(MessagesPigeonEngineKeys.INSTANCE::keyOf, MessagesPigeonEngineKeys.INSTANCE::keyOf);
    }

    @Test
    public void asyncPigeonEngineKeys() {
        check(MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf, MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf);
    }
}
