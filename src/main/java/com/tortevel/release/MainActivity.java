package com.tortevel.release;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The Flutter activity; its engine's messenger carries the hot patch channel. */
public class MainActivity extends FlutterActivity {
    private HotPatchChannel hotPatchChannel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        hotPatchChannel = new HotPatchChannel(flutterEngine.getDartExecutor());
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        if (hotPatchChannel != null) {
            hotPatchChannel.close();
            hotPatchChannel = null;
        }
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
