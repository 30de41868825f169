// Stand-in for the Flutter embedding's FlutterPlugin and its binding to an engine.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Declares no methods, unlike Flutter's, which requires onAttachedToEngine and
 * onDetachedFromEngine.
 */
public interface FlutterPlugin {
    class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;
        private final long engineId;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger, long engineId) {
            this.binaryMessenger = binaryMessenger;
            this.engineId = engineId;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public long getEngineId() {
            return engineId;
        }
    }
}
