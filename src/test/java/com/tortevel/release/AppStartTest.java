/*
 * Starts the app on a freshly installed base library and checks that the state call reports hot
 * patching enabled, the app id, the host ABI, and the SHA-256 of exactly the installed bytes.
 */
package com.tortevel.release;

import static org.junit.Assert.assertEquals;

import im.hot_patch.server.PatchServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startAnswersStateThroughTheChannel() throws Exception {
        // Any bytes can serve as the base, since the test only compares their hash.
        byte[] base = "compiled Dart of this build".getBytes(StandardCharsets.UTF_8);
        AppProcess.install(base);
        MainActivity activity = AppProcess.start();

        AppProcess.Reply reply = AppProcess.call(activity, AppProcess.HOT_PATCH, "state", null);

        Map<?, ?> state = (Map<?, ?>) reply.value;
        assertEquals(true, state.get("enabled"));
        assertEquals("tortevel_release", state.get("appId"));
        assertEquals(AppProcess.abi(), state.get("arch"));
        assertEquals(PatchServer.sha256(base), state.get("baseSha256"));
    }
}
