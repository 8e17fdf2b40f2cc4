/*
 * Turns Robolectric into a device that runs fresh app processes, using static helpers shared by
 * the tests. install writes an APK for the host's ABI and points the application at it. start
 * resets per-process statics through newProcess and then launches the provider and the activity in
 * Android's order. call sends a method on a channel through the activity's Dart executor and
 * drives the main looper until a Reply has been filled in. Anything the app writes under its files
 * directory is not cleared by a start, which is how tests carry state from one start to the next.
 */
package com.tortevel.release;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.flutter.FlutterInjector;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The device's part and process starts, for the start and the tests. HotPatch and the engine keep
 * per-process state in static fields, which one class loader shares across starts here, so each
 * start first returns them to what a new process has.
 */
final class AppProcess {
    /**
     * The channel name that tests use to send hot patch calls.
     */
    static final String HOT_PATCH = "openim.hot_patch/channel";

    private AppProcess() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's ABI, the one of the machine this runs on. */
    static String abi() {
        // Any os.arch that contains "aarch64" maps to arm64-v8a, and every other value maps to
        // x86_64. For example, "amd64" gives x86_64.
        return System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86_64";
    }

    /** Installs the APK holding lib/ABI/libapp.so with the given compiled Dart, on a device of that ABI. */
    static void install(byte[] libapp) throws IOException {
        // The device reports exactly one 64-bit ABI, the same one used in the entry path below, so
        // the library is found under the ABI the device claims.
        ShadowBuild.setSupported64BitAbis(new String[] {abi()});
        // The APK is written to the parent of the cache directory, which is the app's data
        // directory, and it is overwritten on every install.
        File apk = new File(app().getCacheDir().getParentFile(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/" + abi() + "/libapp.so"));
            zip.write(libapp);
            zip.closeEntry();
        }
        // sourceDir is pointed at the written file so that code reading the application's APK
        // reads this zip.
        app().getApplicationInfo().sourceDir = apk.getAbsolutePath();
    }

    /** A new process start: Android creates HotPatchInitProvider, then the launcher activity. */
    static MainActivity start() throws Exception {
        return start(null);
    }

    /** A new process start by intent, which may be null for the launcher's. */
    static MainActivity start(Intent intent) throws Exception {
        newProcess();
        return launch(intent);
    }

    /** Per-process state as a new process has it, before Android creates anything. */
    static void newProcess() throws Exception {
        // Each name must match a static field exactly. getDeclaredField throws
        // NoSuchFieldException for a renamed field, which makes every start fail.
        reset(HotPatch.class, "appContext", null);
        reset(HotPatch.class, "bootstrapped", false);
        reset(HotPatch.class, "publicKey", "");
        reset(HotPatch.class, "appId", "");
        reset(HotPatch.class, "loadedSha", "");
        reset(HotPatch.class, "attemptCounted", false);
        // Clearing the injector makes the next start build a new Flutter loader instead of reusing
        // one that was already initialised.
        reset(FlutterInjector.class, "instance", null);
    }

    /** What Android does at process start: the provider first, then the launcher activity. */
    static MainActivity launch(Intent intent) {
        // The provider must come first, as it does in a real process. setup() then takes the
        // activity through create, start and resume, which configures its engine.
        Robolectric.setupContentProvider(HotPatchInitProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Only static fields can be reset this way, because set is given null as the target. An
     * instance field name would throw NullPointerException.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** What the Dart side got back for one call. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Stays null until the other side answers, and call polls this field. The other fields are
         * filled according to the kind of answer.
         */
        String kind;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /** The Dart side calls method on channel and waits for the reply on the main thread. */
    static Reply call(MainActivity activity, String channel, String method, Object arguments)
            throws InterruptedException {
        // Each call gets its own Reply, so an answer to an earlier call cannot be mistaken for
        // this one.
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().send(channel, method, arguments, reply);
        // A 30 000 ms deadline turns a reply that never comes into a test failure instead of a
        // hang, because fail throws and ends the loop.
        long deadline = System.currentTimeMillis() + 30_000;
        while (reply.kind == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no reply to " + method);
            }
            // Idling the main looper delivers replies posted there, and the short sleep lets
            // background work, such as a download, make progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }
}
