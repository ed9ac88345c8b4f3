// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin (Flutter engine not served):
// only its binding, which names the engine a plugin is attached to and that engine's messenger.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    class FlutterPluginBinding {
        private final FlutterEngine engine;

        public FlutterPluginBinding(FlutterEngine engine) {
            this.engine = engine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return engine.getDartExecutor();
        }

        public long getEngineId() {
            return engine.getEngineId();
        }
    }
}
