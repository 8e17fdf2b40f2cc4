/*
 * Bridges Flutter method calls on one channel to HotPatch. restart is answered at once and carried
 * out 100 ms later on the main thread; every other call runs on a single low-priority background
 * thread, and its reply or error is posted back to the main looper, where all channel results and
 * invocations are made. During install an optional callback forwards progress to Dart as
 * "progress" calls. close detaches the handler and stops the executor.
 */
package com.tortevel.release;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HotPatchChannel {
    /**
     * A single worker thread means calls never overlap and run in the order they arrived.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(
                    runnable -> {
                        Thread thread = new Thread(runnable, "hot-patch");
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MethodChannel channel;

    HotPatchChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "openim.hot_patch/channel");
        channel.setMethodCallHandler(
                (call, result) -> {
                    // The reply is sent before the restart is scheduled, and the 100 ms delay
                    // gives it a chance to reach Dart before HotPatch.restartApp runs.
                    if ("restart".equals(call.method)) {
                        result.success(null);
                        main.postDelayed(HotPatch::restartApp, 100);
                        return;
                    }
                    executor.execute(
                            () -> {
                                try {
                                    Object value;
                                    switch (call.method) {
                                        case "state":
                                            value = HotPatch.state();
                                            break;
                                        case "markBootSuccessful":
                                            HotPatch.markBootSuccessful();
                                            value = null;
                                            break;
                                        case "install":
                                            // Missing arguments arrive as null: the numbers
                                            // default to 0 and the booleans to false below, while
                                            // the strings are passed on as null.
                                            String downloadUrl = call.argument("downloadURL");
                                            String fileSha256 = call.argument("fileSha256");
                                            Number fileSize = call.argument("fileSize");
                                            String patchSha256 = call.argument("patchSha256");
                                            Number patchNo = call.argument("patchNo");
                                            Boolean userInitiated = call.argument("userInitiated");
                                            Boolean wantsProgress = call.argument("progress");
                                            HotPatch.Progress progress = null;
                                            // Progress is reported only when the caller passes
                                            // progress true; each report is posted to the main
                                            // thread and tagged with patchSha256 alongside the
                                            // received and total counts.
                                            if (Boolean.TRUE.equals(wantsProgress)) {
                                                progress =
                                                        (received, total) ->
                                                                main.post(
                                                                        () ->
                                                                                channel.invokeMethod(
                                                                                        "progress",
                                                                                        progressArgs(
                                                                                                patchSha256,
                                                                                                received,
                                                                                                total)));
                                            }
                                            value =
                                                    HotPatch.install(
                                                            downloadUrl,
                                                            fileSha256,
                                                            fileSize == null ? 0 : fileSize.longValue(),
                                                            patchSha256,
                                                            patchNo == null
                                                                    ? 0
                                                                    : patchNo.intValue(),
                                                            Boolean.TRUE.equals(userInitiated),
                                                            progress);
                                            break;
                                        case "ackReports":
                                            Number count = call.argument("count");
                                            HotPatch.ackReports(count == null ? 0 : count.intValue());
                                            value = null;
                                            break;
                                        default:
                                            // Unknown methods get notImplemented from the main
                                            // thread and return before the success reply below.
                                            main.post(result::notImplemented);
                                            return;
                                    }
                                    // value is copied into an effectively final local so the
                                    // posted lambda can capture it.
                                    Object reply = value;
                                    main.post(() -> result.success(reply));
                                } catch (Throwable error) {
                                    main.post(
                                            () ->
                                                    result.error(
                                                            "HOT_PATCH",
                                                            String.valueOf(error.getMessage()),
                                                            null));
                                }
                            });
                });
    }

    private static Map<String, Object> progressArgs(
            String patchSha256, long received, long total) {
        Map<String, Object> args = new HashMap<>();
        args.put("patchSha256", patchSha256);
        args.put("received", received);
        args.put("total", total);
        return args;
    }

    void close() {
        // Removing the handler stops new calls from arriving; shutdown lets tasks already queued
        // finish but accepts no more.
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }
}
