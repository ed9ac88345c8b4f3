// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (Flutter engine not served): holds the
// DartExecutor through which Android and the Dart side exchange channel messages, and an engine id.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    private static final AtomicLong nextEngineId = new AtomicLong(1);

    private final DartExecutor dartExecutor = new DartExecutor();
    private final long engineId;

    public FlutterEngine(Context context) {
        this(context, nextEngineId.getAndIncrement());
    }

    /** An engine id of 0 means the engine has none. */
    public FlutterEngine(Context context, long engineId) {
        this.engineId = engineId;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public long getEngineId() {
        return engineId;
    }
}
