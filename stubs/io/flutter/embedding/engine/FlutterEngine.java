// Stand-in for the Flutter engine (a host, not rebuilt): its messenger and an id, 1, 2, ... in
// the order engines are made.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    private static final AtomicLong nextId = new AtomicLong(1);
    private final DartExecutor dartExecutor = new DartExecutor();
    private final long engineId = nextId.getAndIncrement();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public long getEngineId() {
        return engineId;
    }
}
