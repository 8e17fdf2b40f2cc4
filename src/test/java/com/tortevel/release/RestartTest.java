/*
 * Runs RestartProcess in a child JVM and checks its output: the process must exit with status 0,
 * print a successful reply, and only then report MainActivity started with NEW_TASK and
 * CLEAR_TASK.
 */
package com.tortevel.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** "restart" ends the process, so the app runs in a JVM of its own and this test watches it end. */
public class RestartTest {
    @Test
    public void restartRepliesThenRelaunchesWithAClearedTaskAndEndsTheProcess() throws Exception {
        // The child uses the same Java installation and class path, with JUnitCore as its entry
        // point. Standard error is merged into the output, so any failure text ends up in the
        // assertion messages.
        Process app = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", RestartProcess.class.getName())
                .redirectErrorStream(true)
                .start();
        // readAllBytes returns only once the child closes its output, usually because it has
        // exited, so the wait that follows is short.
        String output = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(app.waitFor(2, TimeUnit.MINUTES));

        // An exit value of 0 means the app's own exit ended the process before fail could report a
        // failure, which would give a nonzero status.
        assertEquals(output, 0, app.exitValue());
        int reply = output.indexOf("reply success");
        int started = output.indexOf("started " + MainActivity.class.getName() + " flags "
                + (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The started line must come after the reply line, so the reply reaches the Dart side
        // before the process relaunches and ends.
        assertTrue(output, reply >= 0 && started > reply);
    }
}
