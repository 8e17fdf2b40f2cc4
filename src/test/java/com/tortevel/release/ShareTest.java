/*
 * Sends share intents to MainActivity, either at start or through onNewIntent, and takes them with
 * takeShare on the share channel. Content URIs are registered on Robolectric's content resolver
 * with fixed bytes, so each item's size and copied file can be checked. The tests cover these
 * rules: each share is answered once, duplicate streams collapse, ClipData is used only when there
 * is no EXTRA_STREAM, and URIs that cannot be read or that point at the app itself come back as
 * EXTERNAL_SHARE errors naming the file.
 */
package com.tortevel.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share intents reaching MainActivity, taken by the Dart side on the share channel. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The same channel name that MainActivity registers.
     */
    private static final String SHARE = "openim.external_share/channel";

    private static Uri provide(String uri, String content) {
        Uri shared = Uri.parse(uri);
        // Registers the bytes the content resolver returns when the app opens this URI.
        shadowOf(AppProcess.app().getContentResolver()).registerInputStream(
                shared, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return shared;
    }

    private static Intent send(String action, String type) {
        return new Intent(action).setType(type);
    }

    private static Object takeShare(MainActivity activity) throws Exception {
        AppProcess.Reply reply = AppProcess.call(activity, SHARE, "takeShare", null);
        // The reply's message is used as the assertion message, so an unexpected error shows its
        // text.
        assertEquals(reply.message, "success", reply.kind);
        return reply.value;
    }

    private static List<?> items(Object payload) {
        return (List<?>) ((Map<?, ?>) payload).get("items");
    }

    @Test
    public void aShareReachesTheDartSideOnce() throws Exception {
        Uri report = provide("content://com.example.files/docs/report.pdf", "%PDF report");
        MainActivity activity = AppProcess.start(send(Intent.ACTION_SEND, "application/pdf")
                .putExtra(Intent.EXTRA_STREAM, report).putExtra(Intent.EXTRA_TEXT, "  see this  "));

        Map<?, ?> payload = (Map<?, ?>) takeShare(activity);
        assertEquals("android_intent", payload.get("source"));
        // The surrounding spaces in EXTRA_TEXT are trimmed in the payload.
        assertEquals("see this", payload.get("text"));
        Map<?, ?> item = (Map<?, ?>) items(payload).get(0);
        assertEquals("report.pdf", item.get("fileName"));
        assertEquals("application/pdf", item.get("mimeType"));
        assertEquals("file", item.get("type"));
        // "%PDF report" is 11 ASCII characters, so 11 bytes, and the size is a long.
        assertEquals(11L, item.get("size"));
        assertArrayEquals("%PDF report".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File((String) item.get("path")).toPath()));
        // A second take, with no new share in between, answers null.
        assertNull(takeShare(activity));

        ArrayList<Uri> photos = new ArrayList<>(List.of(provide("content://com.example.files/a.jpg", "a"),
                provide("content://com.example.files/b.jpg", "bb")));
        // a.jpg is listed twice, but the payload holds two items, so the duplicate is dropped
        // while b.jpg keeps its place at index 1.
        photos.add(photos.get(0));
        activity.onNewIntent(send(Intent.ACTION_SEND_MULTIPLE, "image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
        List<?> items = items(takeShare(activity));
        assertEquals(2, items.size());
        assertEquals("b.jpg", ((Map<?, ?>) items.get(1)).get("fileName"));
        // A MIME type of image/jpeg gives the item type "image", where application/pdf above gave
        // "file".
        assertEquals("image", ((Map<?, ?>) items.get(1)).get("type"));
    }

    @Test
    public void clipDataOnlyWithoutAStreamAndErrorsAndLaunchesThatAreNoShare() throws Exception {
        MainActivity activity = AppProcess.start();
        // A launcher start carries no share, so takeShare answers null.
        assertNull(takeShare(activity));

        Intent clipOnly = send(Intent.ACTION_SEND, "text/plain");
        // With no EXTRA_STREAM, the item is taken from the ClipData URI.
        clipOnly.setClipData(ClipData.newRawUri("note", provide("content://com.example.files/note.txt", "n")));
        activity.onNewIntent(clipOnly);
        assertEquals("note.txt", ((Map<?, ?>) items(takeShare(activity)).get(0)).get("fileName"));

        Intent both = send(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_STREAM, provide("content://com.example.files/stream.txt", "s"));
        both.setClipData(ClipData.newRawUri("clip", provide("content://com.example.files/clip.txt", "c")));
        // When both are present, only EXTRA_STREAM is used and the ClipData is ignored.
        activity.onNewIntent(both);
        List<?> items = items(takeShare(activity));
        assertEquals(1, items.size());
        assertEquals("stream.txt", ((Map<?, ?>) items.get(0)).get("fileName"));

        File own = new File(AppProcess.app().getFilesDir(), "own.txt");
        Files.write(own.toPath(), new byte[] {1});
        // A missing file, then this app's own file and provider, which are never shared out.
        for (Uri uri : List.of(Uri.fromFile(new File("/nonexistent/missing.txt")), Uri.fromFile(own),
                provide("content://com.tortevel.release.hot_patch_init/own.txt", "own"))) {
            activity.onNewIntent(send(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_STREAM, uri));
            AppProcess.Reply reply = AppProcess.call(activity, SHARE, "takeShare", null);
            assertEquals("error", reply.kind);
            assertEquals("EXTERNAL_SHARE", reply.code);
            assertTrue(reply.message, reply.message.contains(uri.getLastPathSegment()));
        }
    }
}
