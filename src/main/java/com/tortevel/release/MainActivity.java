/*
 * Holds the share intent that started the activity or later reached it, and hands it once to the
 * Dart side over a method channel; it also builds a HotPatchChannel on the same engine. keepShare
 * records the share from onCreate and onNewIntent into pendingShare, and the takeShare handler
 * reads and clears it, so pendingShare is the only state the two paths share.
 * configureFlutterEngine creates both channels and cleanUpFlutterEngine detaches them before the
 * engine is released.
 */
package com.tortevel.release;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

/**
 * The Flutter activity; its engine's messenger carries the hot patch channel, and the share
 * channel that hands the Dart side the share intent that started the activity or last reached it.
 */
public class MainActivity extends FlutterActivity {
    private HotPatchChannel hotPatchChannel;
    private MethodChannel shareChannel;
    /** The share not yet taken by the Dart side. */
    private Intent pendingShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, which is where FlutterActivity sets up the engine and
        // its channels, so the share is already held by the time the Dart side can ask for it.
        keepShare(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        keepShare(intent);
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE replace the pending share. A null intent or any
     * other action, such as a plain launcher intent, leaves an earlier untaken share in place, and
     * a second share arriving before takeShare overwrites the first.
     */
    private void keepShare(Intent intent) {
        if (intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            pendingShare = intent;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Kept in a field so cleanUpFlutterEngine can close it when the engine goes.
        hotPatchChannel = new HotPatchChannel(flutterEngine.getDartExecutor());
        shareChannel = new MethodChannel(flutterEngine.getDartExecutor(), "openim.external_share/channel");
        shareChannel.setMethodCallHandler(
                (call, result) -> {
                    if (!"takeShare".equals(call.method)) {
                        // Every method name other than takeShare is answered as not implemented.
                        result.notImplemented();
                        return;
                    }
                    // A share is answered once; after it comes null until the next share.
                    Intent share = pendingShare;
                    pendingShare = null;
                    // The share is cleared before parsing, so a share whose parse throws is not
                    // offered again. The IOException reaches the Dart side as error code
                    // EXTERNAL_SHARE with the exception's message.
                    try {
                        result.success(share == null ? null : ExternalShareHelper.parseIntent(this, share));
                    } catch (IOException e) {
                        result.error("EXTERNAL_SHARE", e.getMessage(), null);
                    }
                });
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Both fields are checked for null and then set to null, so cleanup does no harm if it
        // runs without a configure before it, or runs twice.
        if (hotPatchChannel != null) {
            hotPatchChannel.close();
            hotPatchChannel = null;
        }
        if (shareChannel != null) {
            // Removing the handler means the channel no longer calls into this activity once its
            // engine is cleaned up.
            shareChannel.setMethodCallHandler(null);
            shareChannel = null;
        }
        super.cleanUpFlutterEngine(flutterEngine);
    }
}
