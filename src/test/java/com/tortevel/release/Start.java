/*
 * Installs the build's bytes through AppProcess, starts the activity, makes one "state" call with
 * AppProcess.HOT_PATCH and no arguments, and prints the reply as JSON indented by two spaces.
 */
package com.tortevel.release;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as Android would, on a device whose APK holds compiled Dart for its
 * ABI, and prints the app's answer to the Dart side's "state" call. Run by the README's start
 * command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppProcess.install("compiled Dart of this build".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppProcess.start();
        AppProcess.Reply reply = AppProcess.call(activity, AppProcess.HOT_PATCH, "state", null);
        // reply.value is cast to a Map, so a non-null reply value of any other type throws
        // ClassCastException here.
        System.out.println("state: " + new JSONObject((Map<?, ?>) reply.value).toString(2));
    }
}
