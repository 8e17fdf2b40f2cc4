/*
 * Runs in a child JVM started by RestartTest: it installs a base library, starts the app, and
 * sends "restart" on the hot patch channel. Everything it reports goes to standard output, which
 * RestartTest reads: a line naming the reply kind, and, from a shutdown hook, the next activity
 * started on the application with its flags. If the process is still alive after the main looper
 * has idled for a second, fail marks the run as failed.
 */
package com.tortevel.release;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app process for RestartTest, run in a JVM of its own because "restart" ends the process.
 * It prints the reply and, as the process ends, the activity it started.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartProcess {
    @Test
    public void restart() throws Exception {
        AppProcess.install("compiled Dart of this build".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppProcess.start();
        // The hook is registered before "restart" is sent, so the started activity is printed
        // whenever the process exits, including from inside the call.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent started = shadowOf(AppProcess.app()).getNextStartedActivity();
            // The flags are printed as a decimal int, which is the form RestartTest searches for.
            System.out.println("started " + (started == null ? "nothing"
                    : started.getComponent().getClassName() + " flags " + started.getFlags()));
        }));
        activity.getFlutterEngine().getDartExecutor().send(AppProcess.HOT_PATCH, "restart", null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println("reply success");
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("reply error " + code);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("reply notImplemented");
                    }
                });
        // idleFor advances the main looper's clock by one second and runs the tasks that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fail("the process did not end");
    }
}
