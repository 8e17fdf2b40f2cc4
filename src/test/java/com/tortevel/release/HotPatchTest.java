/*
 * Exercises the hot patch flow through the channel, starting app processes with AppProcess over a
 * random base library and serving signed patches from a local PatchServer. The first tests follow
 * the main jobs: stage a patch, run it on the next start, prove it with markBootSuccessful, roll
 * it back, and acknowledge reports. The later tests pin down the rules behind those jobs:
 * refusals, backoff, duplicate offers, concurrent installs, damaged files, app updates, manifest
 * metadata, and engine refusal. Each check reads the state map for the running and pending patch
 * hashes, the bad patch list, and the ordered report events.
 */
package com.tortevel.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import im.hot_patch.server.PatchServer;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hot patch jobs, then the rules they rest on, each through the channel on the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class HotPatchTest {
    /**
     * A new server per test; tearDown closes it.
     */
    private PatchServer server;
    private byte[] base;
    private byte[] patched;
    private String patchSha;

    private final Random random = new Random();

    @Before
    public void setUp() throws Exception {
        server = new PatchServer();
        // 8192 random bytes, so each test installs a base library that differs from every other
        // test's.
        base = new byte[8192];
        random.nextBytes(base);
        patched = library();
        // The patch is identified by the SHA-256 of the library it produces, and that hash is what
        // the state's running, pending and bad fields hold.
        patchSha = PatchServer.sha256(patched);
        AppProcess.install(base);
    }

    /** A new library: the base's first half, then new bytes, fresh each time, so that no library
     *  mapped by an earlier test matches it. */
    private byte[] library() {
        // copyOf pads the 8192 base bytes with zeros up to 10 000, then nextBytes overwrites all
        // 10 000. The first 4096 bytes are then copied back from the base, leaving bytes 0 to 4095
        // from the base and 4096 to 9999 random.
        byte[] library = Arrays.copyOf(base, 10_000);
        random.nextBytes(library);
        System.arraycopy(base, 0, library, 0, 4096);
        return library;
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Map<?, ?> call(MainActivity activity, String method, Object arguments) throws Exception {
        AppProcess.Reply reply = AppProcess.call(activity, AppProcess.HOT_PATCH, method, arguments);
        // The reply's message is used as the assertion message, so an error reply shows its text
        // when this fails.
        assertEquals(reply.message, "success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    private Map<String, Object> offer() throws Exception {
        // The default offer carries the correct app id, the host ABI, a diff from the installed
        // base to patched, and the development key.
        return offer("tortevel_release", AppProcess.abi(), base, patched, PatchServer.developmentKey());
    }

    private Map<String, Object> offer(String appId, String arch, byte[] from, byte[] to, PrivateKey key)
            throws Exception {
        // Every offer carries patch number 7, which the state then reports as runningPatchNo.
        return server.offer(PatchServer.build(appId, arch, from, to, key), to, 7);
    }

    private static Map<?, ?> install(MainActivity activity, Map<String, Object> offer) throws Exception {
        return call(activity, "install", offer);
    }

    /** The patch no longer runs, is marked bad, and its failure is reported after its download. */
    private void assertDropped(Map<?, ?> state) {
        assertEquals("", state.get("runningPatchSha256"));
        assertEquals(List.of(patchSha), state.get("badPatches"));
        assertEquals(List.of("downloaded", "failed"), events(state));
    }

    private static List<Object> events(Map<?, ?> state) {
        List<Object> events = new ArrayList<>();
        // The events are returned in report order, so tests check both which events were reported
        // and their sequence.
        for (Object report : (List<?>) state.get("reports")) {
            events.add(((Map<?, ?>) report).get("event"));
        }
        return events;
    }

    @Test
    public void installStagesThePatchAndTheNextStartRunsAndProvesIt() throws Exception {
        MainActivity activity = AppProcess.start();
        Map<String, Object> offer = offer();
        // With progress set, the install sends progress calls back over the same channel during
        // the download.
        offer.put("progress", true);

        assertEquals("downloaded", call(activity, "install", offer).get("status"));
        List<MethodCall> progress = activity.getFlutterEngine().getDartExecutor().received(AppProcess.HOT_PATCH);
        assertFalse(progress.isEmpty());
        MethodCall last = progress.get(progress.size() - 1);
        assertEquals("progress", last.method);
        assertEquals(patchSha, last.argument("patchSha256"));
        // The last progress call reports the whole announced file size as received.
        assertEquals(((Number) offer.get("fileSize")).longValue(), (long) last.argument("received"));
        assertEquals(patchSha, call(activity, "state", null).get("pendingPatchSha256"));

        // A new start turns the staged patch into the running one and clears pendingPatchSha256.
        activity = AppProcess.start();
        Map<?, ?> state = call(activity, "state", null);
        assertEquals(patchSha, state.get("runningPatchSha256"));
        assertEquals(7, state.get("runningPatchNo"));
        assertEquals("", state.get("pendingPatchSha256"));

        // markBootSuccessful is called twice, yet the events show a single installed report, so a
        // repeated call adds no second report.
        call(activity, "markBootSuccessful", null);
        call(activity, "markBootSuccessful", null);
        state = call(activity, "state", null);
        assertEquals(patchSha, state.get("runningPatchSha256"));
        assertEquals(Arrays.asList("downloaded", "installed"), events(state));

        // Acknowledging a count of 2 clears both reports, downloaded and installed.
        call(activity, "ackReports", Map.of("count", 2));
        assertEquals(List.of(), call(activity, "state", null).get("reports"));
    }

    @Test
    public void startsWithoutBootSuccessRollThePatchBackPastTheCap() throws Exception {
        // The patch is staged and then two starts run it without markBootSuccessful. The third
        // start finds no proof and rolls it back, marks it bad, and reports rolled_back.
        call(AppProcess.start(), "install", offer());
        assertEquals(patchSha, call(AppProcess.start(), "state", null).get("runningPatchSha256"));
        assertEquals(patchSha, call(AppProcess.start(), "state", null).get("runningPatchSha256"));

        Map<?, ?> state = call(AppProcess.start(), "state", null);
        assertEquals("", state.get("runningPatchSha256"));
        assertEquals(List.of(patchSha), state.get("badPatches"));
        assertTrue(events(state).contains("rolled_back"));
    }

    @Test
    public void anUnknownMethodAnswersNotImplemented() throws Exception {
        // "upgrade" is not a method the channel knows.
        AppProcess.Reply reply = AppProcess.call(AppProcess.start(), AppProcess.HOT_PATCH, "upgrade", null);
        assertEquals("notImplemented", reply.kind);
    }

    // --- the rules the jobs rest on ---

    @Test
    public void installRefusesAMalformedOfferAndBacksOffAfterAFailedDownload() throws Exception {
        MainActivity activity = AppProcess.start();
        Map<String, Object> offer = offer();
        Map<String, Object> malformed = new HashMap<>(offer);
        // A fileSha256 that is not a hash is refused before any download.
        malformed.put("fileSha256", "not a hash");
        assertEquals(Map.of("status", "error", "message", "malformed patch offer"), install(activity, malformed));

        server.refuse(503);
        // After a failed download, the next install of the same offer answers backoff without
        // succeeding. Marking the offer userInitiated gets past the backoff, and with refusal
        // turned off the download succeeds.
        assertEquals(Map.of("status", "error", "message", "download returned 503"), install(activity, offer));
        assertEquals("backoff", install(activity, offer).get("status"));
        server.refuse(0);
        offer.put("userInitiated", true);
        assertEquals("downloaded", install(activity, offer).get("status"));
    }

    @Test
    public void aDownloadUnlikeItsOfferIsCorruptAndReported() throws Exception {
        MainActivity activity = AppProcess.start();
        Map<String, Object> offer = offer();
        Map<String, Object> otherFile = new HashMap<>(offer);
        // The base's hash can never match the downloaded patch file, so the download is refused as
        // corrupt and a single failed report is recorded.
        otherFile.put("fileSha256", PatchServer.sha256(base));
        assertEquals(Map.of("status", "error", "message", "download is corrupt"), install(activity, otherFile));
        assertEquals(List.of("failed"), events(call(activity, "state", null)));

        // Announcing one byte fewer than the real file makes the download fail as larger than
        // announced.
        offer.put("fileSize", (int) offer.get("fileSize") - 1);
        assertEquals("download is larger than announced", install(activity, offer).get("message"));
    }

    @Test
    public void aFileThatCanNeverApplyIsRejectedForGoodAndItsPatchMarkedBad() throws Exception {
        MainActivity activity = AppProcess.start();
        // A fresh EC P-256 key that is not the development key, used to produce a signature that
        // must be refused.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        PrivateKey key = PatchServer.developmentKey();
        String arch = AppProcess.abi();
        String unbound = "patch was not made for this app id and base code";
        byte[] unsigned = library();
        // The cases are: bytes that are not a patch file, a different app id, a different ABI, a
        // diff made from a library other than the installed base, and a correct patch signed with
        // the fresh key. Each is expected with its refusal message.
        Object[][] cases = {
                {server.offer("not a hot patch file".getBytes(StandardCharsets.UTF_8), library(), 1),
                        "not a hot patch file"},
                {offer("other_app", arch, base, library(), key), unbound},
                {offer("tortevel_release", "armeabi-v7a", base, library(), key), unbound},
                {offer("tortevel_release", arch, library(), library(), key), unbound},
                {offer("tortevel_release", arch, base, unsigned, generator.generateKeyPair().getPrivate()),
                        "signature rejected"},
        };
        for (Object[] rejected : cases) {
            @SuppressWarnings("unchecked")
            Map<String, Object> offer = (Map<String, Object>) rejected[0];
            assertEquals(Map.of("status", "error", "message", rejected[1]), install(activity, offer));
            // The same file, whatever patch it is said to make.
            offer.put("patchSha256", PatchServer.sha256(library()));
            assertEquals(Map.of("status", "skipped_bad", "message", "this patch file was rejected before"),
                    install(activity, offer));
        }
        // Each of the five cases adds exactly one entry to badPatches.
        assertEquals(cases.length, ((List<?>) call(activity, "state", null).get("badPatches")).size());
        // The unsigned library, now signed with the correct key, is still skipped, because its
        // patch hash was marked bad by the signature case.
        assertEquals(Map.of("status", "skipped_bad", "message", "this patch failed on this device before"),
                install(activity, offer("tortevel_release", arch, base, unsigned, key)));
    }

    @Test
    public void anOfferOfTheStagedOrTheRunningPatchIsUpToDate() throws Exception {
        MainActivity activity = AppProcess.start();
        Map<String, Object> offer = offer();
        install(activity, offer);
        // Offering the staged patch again does not download it twice.
        assertEquals(Map.of("status", "up_to_date", "message", "already downloaded"), install(activity, offer));

        activity = AppProcess.start();
        // After the restart the first patch is running and a second one is staged. Offering the
        // running patch again answers up to date with an empty message and discards the staged
        // one.
        install(activity, offer("tortevel_release", AppProcess.abi(), base, library(), PatchServer.developmentKey()));
        assertEquals(Map.of("status", "up_to_date", "message", ""), install(activity, offer));
        assertEquals("", call(activity, "state", null).get("pendingPatchSha256"));
    }

    @Test
    public void anInstallStartedDuringAnotherOfTheSameOfferFindsItDownloaded() throws Exception {
        AppProcess.start();
        Map<String, Object> offer = offer();
        Map<?, ?>[] second = new Map<?, ?>[1];
        // The second install runs on its own thread with no progress callback and stores its
        // result in second[0].
        Thread repeat = new Thread(() -> second[0] = install(offer, null));
        // On the first progress callback only, the first install starts the second one and spins
        // until that thread blocks or ends. The second install therefore waits on the first
        // install's lock and then finds the patch already downloaded.
        Map<String, Object> first = install(offer, (received, total) -> {
            if (repeat.getState() == Thread.State.NEW) {
                repeat.start();
                while (repeat.isAlive() && repeat.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
            }
        });
        repeat.join();
        assertEquals("downloaded", first.get("status"));
        assertEquals(Map.of("status", "up_to_date", "message", "already downloaded"), second[0]);
    }

    private static Map<String, Object> install(Map<String, Object> offer, HotPatch.Progress progress) {
        // Calls HotPatch.install directly instead of through the channel, passing the offer's
        // fields and patch number 7, so both threads share the process's HotPatch state.
        return HotPatch.install((String) offer.get("downloadURL"), (String) offer.get("fileSha256"),
                (int) offer.get("fileSize"), (String) offer.get("patchSha256"), 7, false, progress);
    }

    @Test
    public void aDamagedStagedPatchIsDroppedAtStart() throws Exception {
        install(AppProcess.start(), offer());
        // A staged patch lives at files/hot_patch/patches/<patch sha>/libapp.so.
        File staged = new File(AppProcess.app().getFilesDir(), "hot_patch/patches/" + patchSha + "/libapp.so");
        // The staged file has to be made writable before one byte can be appended, and the
        // appended byte changes its hash.
        assertTrue(staged.setWritable(true));
        try (FileOutputStream out = new FileOutputStream(staged, true)) {
            out.write(0);
        }

        // The next start neither runs nor keeps the damaged patch, and it deletes that patch's
        // directory.
        Map<?, ?> state = call(AppProcess.start(), "state", null);
        assertEquals("", state.get("runningPatchSha256"));
        assertEquals("", state.get("pendingPatchSha256"));
        assertFalse(staged.getParentFile().exists());
    }

    @Test
    public void aNewInstallWipesEveryPatchAndItsState() throws Exception {
        install(AppProcess.start(), offer());
        Application app = AppProcess.app();
        // Adding 1000 to lastUpdateTime makes the package look updated since the patch was staged.
        // The next start then removes the whole hot_patch directory and every report.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;

        Map<?, ?> state = call(AppProcess.start(), "state", null);
        assertEquals("", state.get("pendingPatchSha256"));
        assertEquals(List.of(), state.get("reports"));
        assertFalse(new File(app.getFilesDir(), "hot_patch").exists());
    }

    @Test
    public void missingOrInvalidMetaDataLeavesHotPatchOff() throws Exception {
        Application app = AppProcess.app();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // A copy of the manifest metadata taken before any change, restored after each case so
        // that the cases stay independent.
        Bundle manifest = new Bundle(metaData);
        // There are two cases: the public key removed, and an app id of "Tortevel". In each, state
        // reports hot patching as off and install answers disabled.
        String[][] changes = {{"im.hot_patch.public_key", null}, {"im.hot_patch.app_id", "Tortevel"}};
        for (String[] change : changes) {
            metaData.putString(change[0], change[1]);
            MainActivity activity = AppProcess.start();
            assertEquals(false, call(activity, "state", null).get("enabled"));
            assertEquals("disabled", install(activity, offer()).get("status"));
            metaData.putAll(manifest);
        }
    }

    @Test
    public void aPatchTheEngineRefusesIsDropped() throws Exception {
        install(AppProcess.start(), offer());
        // Only the statics are reset, without launching, so the Flutter loader below is
        // initialised before the provider runs. The launch that follows then reports the staged
        // patch as dropped.
        AppProcess.newProcess();
        // Something initialised Flutter before HotPatchInitProvider ran.
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        loader.startInitialization(AppProcess.app());
        loader.ensureInitializationComplete(AppProcess.app(), null);

        assertDropped(call(AppProcess.launch(null), "state", null));
    }

    @Test
    public void aPatchTheEngineDidNotMapIsDroppedAtBootSuccess() throws Exception {
        install(AppProcess.start(), offer());
        // The engine maps the library by its real path, which now lies outside hot_patch/.
        File files = AppProcess.app().getFilesDir();
        File elsewhere = new File(files, "elsewhere");
        // hot_patch is moved and replaced with a symbolic link, so the patch is still found
        // through the old path while its real path lies elsewhere.
        assertTrue(new File(files, "hot_patch").renameTo(elsewhere));
        Files.createSymbolicLink(new File(files, "hot_patch").toPath(), elsewhere.toPath());
        MainActivity activity = AppProcess.start();
        assertEquals(patchSha, call(activity, "state", null).get("runningPatchSha256"));

        // The start had reported the patch as running, but markBootSuccessful drops it.
        call(activity, "markBootSuccessful", null);
        assertDropped(call(activity, "state", null));
    }

    @Test
    public void afterACleanStartThePatchSurvivesFourUnprovenStarts() throws Exception {
        install(AppProcess.start(), offer());
        // One proven start raises the limit: four later starts without proof keep the patch, and
        // the fifth drops it. Without a clean start, the third start already drops it.
        call(AppProcess.start(), "markBootSuccessful", null);
        for (int start = 0; start < 4; start++) {
            assertEquals(patchSha, call(AppProcess.start(), "state", null).get("runningPatchSha256"));
        }
        assertEquals("", call(AppProcess.start(), "state", null).get("runningPatchSha256"));
    }
}
