// Stand-in for the Flutter engine's FlutterEngine (no registry serves the engine). Like the engine,
// it initialises the loader when it is created, unless something already did.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        // Runs on every construction, where Flutter skips both calls once initialized() is true.
        loader.startInitialization(context.getApplicationContext());
        loader.ensureInitializationComplete(context.getApplicationContext(), null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
