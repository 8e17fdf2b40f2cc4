/*
 * Downloads, verifies and stages replacement Dart AOT libraries for a Flutter app on Android, and
 * picks which one the engine loads at process start. All state lives in one private
 * SharedPreferences file, and patch files live under files/hot_patch. install fetches an offer,
 * checks its size and SHA-256, parses the header and manifest, verifies an EC signature over the
 * manifest fields, applies the diff to the packaged libapp.so through BsPatch and records the
 * result as the pending (next) patch. On the next start, bootstrap calls prepareCurrentPatch to
 * promote, keep or drop patches, then passes the chosen library to FlutterLoader. Lifecycle counts
 * boot attempts, markBootSuccessful confirms a clean start, and state and ackReports let the Dart
 * side read and drain queued reports. bootstrap must run first: the other entry points return
 * early or report disabled while appContext is null.
 */
package com.tortevel.release;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Dart-AOT hot patch.
 *
 * A patch carries a replacement libapp.so, so it takes effect on the next
 * process start. The app loads the patched library through Flutter's
 * "--aot-shared-library-name" engine switch.
 *
 * Safety layers:
 *  1. SHA-256 and size of the downloaded file, checked against the offer.
 *  2. ECDSA signature over the manifest fields, verified before use.
 *  3. SHA-256 of the base library and of the result, checked against the
 *     signed manifest.
 *  4. Strict header parsing with bounded manifest size.
 *  5. Boot health: attempts are counted at the first Activity onCreate and a
 *     patch that has not reached a clean start is rolled back to the APK's own
 *     code.
 *  6. Reports: rollbacks, failures and downloads are queued for the Dart side.
 */
final class HotPatch {
    private static final String TAG = "HotPatch";

    /**
     * Manifest meta-data keys read by bootstrap. Both must be present, and the app id must pass
     * the pattern checked there, or the feature stays off.
     */
    private static final String META_PUBLIC_KEY = "im.hot_patch.public_key";
    private static final String META_APP_ID = "im.hot_patch.app_id";

    /**
     * Name of the private prefs file holding every key used here: install and base stamps, cur_
     * and next_ slots, boot counters, bad and rejected lists, retry backoff, client id and queued
     * reports.
     */
    private static final String PREFS = "im.hot_patch.state";
    /** Largest patch file or patched library accepted. */
    private static final long MAX_FILE_BYTES = 256L * 1024L * 1024L;
    /**
     * Backoff after a network error or non-200 response, 10 minutes, keyed to the file hash
     * through retryLater.
     */
    private static final long NETWORK_RETRY_MS = 10L * 60L * 1000L;
    /**
     * Backoff after an unexpected failure while applying, 24 hours.
     */
    private static final long APPLY_RETRY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Backoff after a download whose size or hash disagreed with the offer, one hour.
     */
    private static final long CORRUPT_RETRY_MS = 60L * 60L * 1000L;
    /** Unproven starts allowed before rollback. */
    private static final int MAX_BOOT_ATTEMPTS = 2;
    /** After a proven start, a crash bootloop is still capped. */
    private static final int MAX_BOOT_ATTEMPTS_AFTER_SUCCESS = 4;
    /**
     * Minimum gap between progress callbacks in fetch. The chunk that completes the download is
     * reported regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 100L;

    /**
     * First eight bytes of every patch file. The four bytes after it hold the manifest length,
     * which gives the 12-byte header that install reads.
     */
    private static final byte[] FILE_MAGIC = {
            'I', 'M', 'H', 'P', 'A', 'T', 'C', 'H'
    };

    /**
     * Serialises read-modify-write sequences on the prefs file across bootstrap, install, report
     * queueing and the boot counter.
     */
    private static final Object LOCK = new Object();
    /**
     * Set once by bootstrap. Until then, every other entry point returns early or reports
     * disabled.
     */
    private static volatile Context appContext;
    private static volatile boolean bootstrapped;
    /**
     * An empty value means hot patch is off. bootstrap clears it when the meta-data is incomplete.
     */
    private static volatile String publicKey = "";
    private static volatile String appId = "";
    /**
     * Hash of the patch handed to the engine in this process, or empty when the APK code runs.
     * markBootSuccessful resets it when the engine did not actually map the file.
     */
    private static volatile String loadedSha = "";
    /**
     * Whether Lifecycle already counted this process's boot attempt. It is only read and written
     * under LOCK.
     */
    private static boolean attemptCounted;

    /**
     * Static-only holder with no instances.
     */
    private HotPatch() {
    }

    /** Hands the current patch, if any, to the Flutter engine. Runs once per
     *  process. */
    static void bootstrap(Context context) {
        synchronized (LOCK) {
            // Later calls in the same process do nothing, so the engine switch is set at most
            // once.
            if (bootstrapped) {
                return;
            }
            bootstrapped = true;
            // The application context is stored where available, because appContext outlives the
            // caller.
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            appContext = app;
            try {
                ApplicationInfo applicationInfo = app.getPackageManager().getApplicationInfo(
                        app.getPackageName(), PackageManager.GET_META_DATA);
                Object key = applicationInfo.metaData == null
                        ? null : applicationInfo.metaData.get(META_PUBLIC_KEY);
                Object id = applicationInfo.metaData == null
                        ? null : applicationInfo.metaData.get(META_APP_ID);
                publicKey = key == null ? "" : String.valueOf(key).trim();
                appId = id == null ? "" : String.valueOf(id).trim();
                // The app id must be a lowercase letter followed by 1 to 31 lowercase letters,
                // digits or underscores. For example, "chat_app" passes and "Chat" fails. The id
                // is also part of the signed text.
                if (publicKey.isEmpty() || !appId.matches("[a-z][a-z0-9_]{1,31}")) {
                    // No public key or app id means hot patch is off; the app
                    // runs the code that came with the APK.
                    publicKey = "";
                    return;
                }
                // Null means this start runs the APK code. Otherwise the hash names a patch file
                // whose size has already been checked.
                String sha = prepareCurrentPatch(app);
                if (sha != null) {
                    File patch = patchFile(app, sha);
                    // If the hand-off fails, the patch is marked bad and deleted, so the next
                    // start does not try it again.
                    if (loadIntoEngine(app, patch.getAbsolutePath())) {
                        loadedSha = sha;
                        Log.i(TAG, "starting with patch " + shortSha(sha));
                    } else {
                        dropUnloadable(app, sha);
                    }
                }
                // The callback is registered even when no patch loaded, because Lifecycle itself
                // ignores processes with an empty loadedSha. A non-Application context skips boot
                // counting entirely.
                if (app instanceof Application) {
                    ((Application) app).registerActivityLifecycleCallbacks(new Lifecycle());
                }
            } catch (Throwable e) {
                // Any throwable here is logged and swallowed, so start-up goes on instead of
                // crashing.
                Log.e(TAG, "bootstrap failed, running the code in the APK", e);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File rootDir(Context context) {
        return new File(context.getFilesDir(), "hot_patch");
    }

    /**
     * The path is files/hot_patch/patches/<sha>/libapp.so. isMapped searches /proc/self/maps for
     * the same suffix, so the two must change together.
     */
    private static File patchFile(Context context, String sha) {
        return new File(new File(new File(rootDir(context), "patches"), sha), "libapp.so");
    }

    /**
     * Twelve-character prefix for logs. Shorter strings are printed whole, and null is printed as
     * "null".
     */
    private static String shortSha(String sha) {
        return sha == null || sha.length() < 12 ? String.valueOf(sha) : sha.substring(0, 12);
    }

    /**
     * getLongVersionCode exists from API 28. Older releases fall back to the int versionCode.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /** Identity of the APK install. A new install must supersede a patch
     *  downloaded for the previous code. */
    private static String installStamp(Context context) throws PackageManager.NameNotFoundException {
        // The stamp joins version code and lastUpdateTime, as in "42:<lastUpdateTime>". It
        // therefore changes on every install or update, even when the version code stays the same.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return versionCode(info) + ":" + info.lastUpdateTime;
    }

    /**
     * Decide what this start runs. Returns the patch sha256 to hand to the
     * engine, or null for the APK's own code. Also decides the pending patch's
     * fate so the engine never sees a bad file.
     */
    private static String prepareCurrentPatch(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        String stamp = installStamp(context);
        // A changed stamp means the APK was installed or updated. Every patch file and every pref
        // are wiped, including the bad list, reports and client id, and this start runs the APK
        // code.
        if (!stamp.equals(prefs.getString("install_stamp", ""))) {
            deleteRecursively(rootDir(context));
            prefs.edit().clear().putString("install_stamp", stamp).commit();
            return null;
        }

        SharedPreferences.Editor editor = prefs.edit();
        String cur = prefs.getString("cur_sha", "");

        // Records whether cur came from next during this start. A freshly promoted patch skips the
        // disk and attempt checks below, because its size was just checked and its counter was
        // just reset.
        boolean promoted = false;
        String next = prefs.getString("next_sha", "");
        if (!next.isEmpty()) {
            File nextFile = patchFile(context, next);
            // The pending file must exist with exactly the size recorded by install. The -1
            // default fails when no size was stored.
            boolean nextReady = nextFile.isFile()
                    && nextFile.length() == prefs.getLong("next_size", -1L);
            if (nextReady) {
                // Promotion resets boot_attempts and cur_booted_ok, so a new patch starts under
                // the two-attempt cap.
                editor.putString("cur_sha", next)
                        .putLong("cur_size", prefs.getLong("next_size", 0L))
                        .putInt("cur_no", prefs.getInt("next_no", 0))
                        .putInt("boot_attempts", 0)
                        .putBoolean("cur_booted_ok", false);
                cur = next;
                promoted = true;
            }
            // The next slot is cleared whether or not promotion happened. A pending file that was
            // not ready is then deleted by the sweep below.
            editor.remove("next_sha").remove("next_size").remove("next_no");
        }

        if (!cur.isEmpty() && !promoted) {
            File curFile = patchFile(context, cur);
            // Only the size is compared at start; the hash is not recomputed.
            boolean curReady = curFile.isFile()
                    && curFile.length() == prefs.getLong("cur_size", -1L);
            if (!curReady) {
                Log.w(TAG, "patch " + shortSha(cur) + " is missing or damaged on disk; dropping it");
                clearCurrent(editor);
                cur = "";
            }
        }

        if (!cur.isEmpty() && !promoted) {
            int attempts = prefs.getInt("boot_attempts", 0);
            // The cap is 2 until the patch has run cleanly once, and 4 after. For example, a
            // promoted patch counts 1 in its first start and 2 in its second, and without
            // markBootSuccessful the third start sees 2 >= 2 and rolls back.
            int cap = prefs.getBoolean("cur_booted_ok", false)
                    ? MAX_BOOT_ATTEMPTS_AFTER_SUCCESS : MAX_BOOT_ATTEMPTS;
            if (attempts >= cap) {
                Log.e(TAG, "patch " + shortSha(cur) + " failed to start " + attempts
                        + " times; rolling back to the APK code");
                // The hash goes on the bad list, so install answers the same offer with
                // skipped_bad later.
                addBad(prefs, editor, cur);
                queueReport(prefs, editor, cur, "rolled_back",
                        "did not run stably after start in " + attempts + " launches");
                clearCurrent(editor);
                cur = "";
            }
        }

        // commit is synchronous, so the decision is on disk before the sweep deletes files and
        // before the engine loads anything.
        editor.commit();

        // Garbage collect every patch directory except the one that will run.
        File patchesDir = new File(rootDir(context), "patches");
        // When cur is empty, no directory name matches it, so every patch directory is removed,
        // including orphans from an interrupted install.
        File[] dirs = patchesDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.getName().equals(cur)) {
                    deleteRecursively(dir);
                }
            }
        }

        return cur.isEmpty() ? null : cur;
    }

    /**
     * Called when loadIntoEngine fails. It marks the hash bad, queues a failed report, clears the
     * current slot and deletes the patch directory.
     */
    private static void dropUnloadable(Context context, String sha) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        addBad(prefs, editor, sha);
        queueReport(prefs, editor, sha, "failed", "patch could not be handed to the Flutter engine");
        clearCurrent(editor);
        editor.commit();
        deleteRecursively(patchFile(context, sha).getParentFile());
    }

    /**
     * Clears only the current slot and its counters; a pending next slot is left alone.
     */
    private static void clearCurrent(SharedPreferences.Editor editor) {
        editor.remove("cur_sha").remove("cur_size").remove("cur_no")
                .putInt("boot_attempts", 0).putBoolean("cur_booted_ok", false);
    }

    /** Register the patch library with the engine. Must run before Flutter is
     *  initialised in this process. */
    private static boolean loadIntoEngine(Context context, String path) {
        try {
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            // Once the loader is initialised, the shared-library switch can no longer take effect,
            // so the patch is refused and the caller drops it.
            if (loader.initialized()) {
                Log.w(TAG, "Flutter was initialised before the hot patch; it cannot be loaded in this process");
                return false;
            }
            // startInitialization followed by ensureInitializationComplete with the extra switch
            // points the engine at the patch path for its AOT library.
            loader.startInitialization(context);
            loader.ensureInitializationComplete(context,
                    new String[]{"--aot-shared-library-name=" + path});
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "could not hand the patch to the Flutter engine", e);
            return false;
        }
    }

    /** Records a clean start of the running patch. */
    static void markBootSuccessful() {
        // Does nothing before bootstrap, when no patch was loaded, or when cur_sha no longer names
        // the loaded patch.
        Context context = appContext;
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            String sha = loadedSha;
            if (sha.isEmpty()) {
                return;
            }
            SharedPreferences prefs = prefs(context);
            if (!sha.equals(prefs.getString("cur_sha", ""))) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Proof the engine really loaded the patched snapshot, not the
            // APK's: our library's mapping must be in this process.
            if (!isMapped(sha)) {
                Log.e(TAG, "patch " + shortSha(sha) + " was not loaded by the Flutter engine; dropping it");
                addBad(prefs, editor, sha);
                queueReport(prefs, editor, sha, "failed", "engine did not load the patch");
                clearCurrent(editor);
                editor.commit();
                // Clearing loadedSha stops later calls and the Lifecycle counter from touching
                // this patch again in this process.
                loadedSha = "";
                return;
            }
            // A clean start resets the counter, so each later start is checked against the cap of
            // 4 from zero.
            editor.putInt("boot_attempts", 0);
            // The installed report is queued once per patch, on its first clean start.
            if (!prefs.getBoolean("cur_booted_ok", false)) {
                editor.putBoolean("cur_booted_ok", true);
                queueReport(prefs, editor, sha, "installed", "");
            }
            editor.commit();
        }
    }

    private static boolean isMapped(String sha) {
        // Matches the same path suffix that patchFile builds, so any mapping of this patch's
        // library counts.
        String marker = "/hot_patch/patches/" + sha + "/libapp.so";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(marker)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // An unreadable maps file counts as loaded.
            return true;
        }
        return false;
    }

    /**
     * Creates a random UUID on first use and keeps it. A stored value whose length is not 36 is
     * replaced.
     */
    private static String clientId(SharedPreferences prefs) {
        synchronized (LOCK) {
            String id = prefs.getString("client_id", "");
            if (id.length() != 36) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("client_id", id).commit();
            }
            return id;
        }
    }

    // --- persistent state ---------------------------------------------------

    private static List<String> badPatches(SharedPreferences prefs) {
        // Comma-separated list. Entries that are not exactly 64 characters are skipped, including
        // the single empty entry produced by an empty string.
        List<String> list = new ArrayList<>();
        for (String sha : prefs.getString("bad", "").split(",")) {
            if (sha.length() == 64) {
                list.add(sha);
            }
        }
        return list;
    }

    /**
     * Writes only into the caller's editor, and the caller must commit. A duplicate leaves the
     * list unchanged, and at most 32 entries are kept, oldest dropped first: adding a 33rd hash
     * evicts the first one.
     */
    private static void addBad(SharedPreferences prefs, SharedPreferences.Editor editor, String sha) {
        List<String> list = badPatches(prefs);
        if (list.contains(sha)) {
            return;
        }
        list.add(sha);
        while (list.size() > 32) {
            list.remove(0);
        }
        StringBuilder joined = new StringBuilder();
        for (String item : list) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(item);
        }
        editor.putString("bad", joined.toString());
    }

    /**
     * Appends to the caller's editor, and the caller commits. The queue holds at most 50 reports,
     * and later ones are dropped until ackReports frees room. JSON errors are swallowed.
     */
    private static void queueReport(SharedPreferences prefs, SharedPreferences.Editor editor,
                                    String sha, String event, String detail) {
        try {
            JSONArray reports = new JSONArray(prefs.getString("reports", "[]"));
            if (reports.length() >= 50) {
                return;
            }
            reports.put(new JSONObject()
                    .put("patchSha256", sha).put("event", event).put("detail", detail));
            editor.putString("reports", reports.toString());
        } catch (Exception e) {
            // Reporting failures are ignored.
        }
    }

    /**
     * Standalone form for callers outside an existing edit. It takes LOCK and commits on its own.
     */
    private static void queueReportNow(Context context, String sha, String event, String detail) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            queueReport(prefs, editor, sha, event, detail);
            editor.commit();
        }
    }

    /** Current hot patch state. */
    static Map<String, Object> state() throws Exception {
        Map<String, Object> map = new HashMap<>();
        Context context = appContext;
        // When bootstrap has not run or the feature is off, the map holds only enabled=false.
        if (context == null || publicKey.isEmpty()) {
            map.put("enabled", false);
            return map;
        }
        Base base = resolveBase(context);
        // There is also no base when no candidate ABI has a libapp.so in any APK.
        if (base == null) {
            map.put("enabled", false);
            return map;
        }
        SharedPreferences prefs = prefs(context);
        String cur = prefs.getString("cur_sha", "");
        String next = prefs.getString("next_sha", "");
        map.put("enabled", true);
        map.put("appId", appId);
        map.put("clientId", clientId(prefs));
        map.put("arch", base.arch);
        map.put("baseSha256", base.sha256);
        // The pending patch wins over the running one.
        map.put("patchSha256", !next.isEmpty() ? next : cur);
        // The running values describe this process, while the pending values come from prefs.
        // runningPatchNo is 0 when no patch runs here.
        map.put("runningPatchSha256", loadedSha);
        map.put("runningPatchNo", loadedSha.isEmpty() ? 0 : prefs.getInt("cur_no", 0));
        map.put("pendingPatchSha256", next);
        // A pending patch only runs after the process restarts; see restartApp.
        map.put("restartRequired", !next.isEmpty());
        map.put("badPatches", badPatches(prefs));
        List<Map<String, String>> reports = new ArrayList<>();
        // Reports are copied without being removed. The Dart side drains them through ackReports
        // once handled.
        JSONArray queued = new JSONArray(prefs.getString("reports", "[]"));
        for (int i = 0; i < queued.length(); i++) {
            JSONObject item = queued.getJSONObject(i);
            Map<String, String> entry = new HashMap<>();
            entry.put("patchSha256", item.optString("patchSha256"));
            entry.put("event", item.optString("event"));
            entry.put("detail", item.optString("detail"));
            reports.add(entry);
        }
        map.put("reports", reports);
        return map;
    }

    /** Drops the first count queued reports. */
    static void ackReports(int count) throws Exception {
        Context context = appContext;
        // Zero or negative counts do nothing. Only the first count entries are dropped, so reports
        // queued after state was read survive: count 3 on a five-report queue keeps the last two.
        if (context == null || count <= 0) {
            return;
        }
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            JSONArray reports = new JSONArray(prefs.getString("reports", "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = count; i < reports.length(); i++) {
                remaining.put(reports.get(i));
            }
            prefs.edit().putString("reports", remaining.toString()).commit();
        }
    }

    // --- base identity ------------------------------------------------------

    /** ABIs matching the bitness of this process. */
    private static String[] candidateAbis(ApplicationInfo appInfo) {
        // Only ABIs with the bitness of this process are tried, in the platform's order of
        // preference.
        if (android.os.Process.is64Bit()) {
            return Build.SUPPORTED_64_BIT_ABIS;
        }
        return Build.SUPPORTED_32_BIT_ABIS;
    }

    /**
     * Synchronised on the class, which is the same monitor that install holds.
     */
    private static synchronized Base resolveBase(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        String stamp = installStamp(context);
        Base base = new Base();
        // The cached identity is reused only under the same install stamp, with a non-empty ABI, a
        // 64-character hash and an APK path that still exists.
        if (stamp.equals(prefs.getString("base_stamp", ""))) {
            base.arch = prefs.getString("base_arch", "");
            base.sha256 = prefs.getString("base_sha256", "");
            base.size = prefs.getLong("base_size", 0L);
            base.apkPath = prefs.getString("base_apk", "");
            if (!base.arch.isEmpty() && base.sha256.length() == 64
                    && new File(base.apkPath).isFile()) {
                return base;
            }
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        List<String> apkPaths = new ArrayList<>();
        // The base APK is searched before split APKs. Because the outer loop runs over ABIs, the
        // first ABI that has a libapp.so in any APK wins.
        apkPaths.add(appInfo.sourceDir);
        if (appInfo.splitSourceDirs != null) {
            for (String split : appInfo.splitSourceDirs) {
                apkPaths.add(split);
            }
        }
        for (String abi : candidateAbis(appInfo)) {
            for (String apkPath : apkPaths) {
                // The library is hashed straight from the zip entry, so this works whether or not
                // the platform extracted native libraries.
                try (ZipFile zip = new ZipFile(apkPath)) {
                    ZipEntry entry = zip.getEntry("lib/" + abi + "/libapp.so");
                    if (entry == null) {
                        continue;
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long size = 0;
                    try (InputStream in = zip.getInputStream(entry)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        // read returns -1 at end of stream, and the loop stops on any count that
                        // is not above zero.
                        while ((read = in.read(buffer)) > 0) {
                            digest.update(buffer, 0, read);
                            size += read;
                        }
                    }
                    base.arch = abi;
                    base.sha256 = hex(digest.digest());
                    base.size = size;
                    base.apkPath = apkPath;
                    // The result is cached under the current stamp, so later calls skip rehashing
                    // until the APK changes.
                    prefs.edit()
                            .putString("base_stamp", stamp)
                            .putString("base_arch", abi)
                            .putString("base_sha256", base.sha256)
                            .putLong("base_size", size)
                            .putString("base_apk", apkPath)
                            .commit();
                    return base;
                }
            }
        }
        return null;
    }

    /** The base snapshot as a real file, for the bspatch apply step. The
     *  extracted nativeLibraryDir copy is preferred. */
    private static File baseFile(Context context, Base base, File scratch) throws IOException {
        // The extracted copy is used when its size equals the hashed entry's size. Its hash is not
        // rechecked here, but the patched output is verified against the signed hash afterwards.
        File extracted = new File(context.getApplicationInfo().nativeLibraryDir, "libapp.so");
        if (extracted.isFile() && extracted.length() == base.size) {
            return extracted;
        }
        // Otherwise the entry is copied into the scratch directory, which install deletes when it
        // finishes.
        File materialised = new File(scratch, "base.so");
        try (ZipFile zip = new ZipFile(base.apkPath)) {
            ZipEntry entry = zip.getEntry("lib/" + base.arch + "/libapp.so");
            if (entry == null) {
                throw new IOException("base library disappeared from the APK");
            }
            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(materialised))) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return materialised;
    }

    // --- download, verify, apply -------------------------------------------

    interface Progress {
        /**
         * Called on the installing thread: with (0, total) before reading, then at most every 100
         * ms, and once more when the full size arrives.
         */
        void onProgress(long received, long total);
    }

    /**
     * Download and stage one patch offer. Returns a status map for the Dart
     * side. With force set, the failure backoff is ignored.
     */
    static synchronized Map<String, Object> install(String url, String fileSha256, long fileSize,
                                                    String patchSha256, int patchNo, boolean force,
                                                    Progress progress) {
        Context context = appContext;
        if (context == null || publicKey.isEmpty()) {
            return result("disabled", "");
        }
        // fileSize must exceed 12 so the file can hold the header. Hashes must be exactly 64
        // lowercase hex digits.
        if (url == null || fileSha256 == null || patchSha256 == null
                || !fileSha256.matches("[0-9a-f]{64}") || !patchSha256.matches("[0-9a-f]{64}")
                || fileSize <= 12 || fileSize > MAX_FILE_BYTES) {
            return result("error", "malformed patch offer");
        }
        SharedPreferences prefs = prefs(context);
        String next;
        // Checked under LOCK against committed prefs. The order fixes the status: pending match,
        // running match, bad patch, rejected file, then backoff.
        synchronized (LOCK) {
            String cur = prefs.getString("cur_sha", "");
            next = prefs.getString("next_sha", "");
            // Offering the patch that is already pending again does nothing.
            if (patchSha256.equals(next)) {
                return result("up_to_date", "already downloaded");
            }
            // Re-offering the running patch cancels any different pending one, so the next start
            // stays on the current patch.
            if (patchSha256.equals(cur)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (!next.isEmpty()) {
                    editor.remove("next_sha").remove("next_size").remove("next_no");
                    deleteRecursively(patchFile(context, next).getParentFile());
                }
                editor.commit();
                return result("up_to_date", "");
            }
            // The bad list is keyed by the resulting library's hash, while the rejected list is
            // keyed by the downloaded file's hash.
            if (badPatches(prefs).contains(patchSha256)) {
                return result("skipped_bad", "this patch failed on this device before");
            }
            if (rejectedFiles(prefs).contains(fileSha256)) {
                return result("skipped_bad", "this patch file was rejected before");
            }
            // Failure backoff, keyed to the file so a new patch is not blocked.
            if (!force && fileSha256.equals(prefs.getString("retry_file", ""))
                    && System.currentTimeMillis() < prefs.getLong("retry_after", 0)) {
                return result("backoff", "retrying later");
            }
        }
        // The scratch directory files/hot_patch/tmp sits outside patches, so the start-up sweep
        // does not touch it.
        File tmpDir = new File(rootDir(context), "tmp");
        // One scratch directory serves every install, one install at a time; leftovers from an
        // interrupted run are removed first.
        deleteRecursively(tmpDir);
        try {
            // On a stale cache this hashes the whole packaged library again.
            Base base = resolveBase(context);
            if (base == null) {
                return result("disabled", "no compiled Dart code in this build");
            }
            if (!tmpDir.mkdirs()) {
                throw new IOException("cannot create " + tmpDir);
            }
            // fetch throws DownloadFailure on any size, hash or network problem. On return, the
            // file matches fileSize and fileSha256 exactly.
            File downloaded = new File(tmpDir, "patch.hpatch");
            fetch(url, downloaded, fileSize, fileSha256, progress);

            // Header: magic, little-endian manifest length, then the JSON manifest.
            long bodyOffset;
            JSONObject manifest;
            try (InputStream in = new FileInputStream(downloaded)) {
                byte[] header = new byte[12];
                // fileSize was checked to be above 12, so the header read fits.
                BsPatch.readFully(in, header, 0, 12);
                for (int i = 0; i < FILE_MAGIC.length; i++) {
                    if (header[i] != FILE_MAGIC[i]) {
                        throw new RejectedPatch("not a hot patch file");
                    }
                }
                // The manifest length is the four bytes after the magic, read little-endian. For
                // example, bytes 00 01 00 00 give 256, so the diff body starts at offset 268.
                int manifestLen = ByteBuffer.wrap(header, FILE_MAGIC.length, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                // The sum is computed as a long, so a length near the int limit cannot overflow
                // before the bound check. A negative int is caught by the <= 0 test.
                bodyOffset = manifestLen + 12L;
                if (manifestLen <= 0 || manifestLen > 65536 || bodyOffset > downloaded.length()) {
                    throw new RejectedPatch("corrupt patch header");
                }
                byte[] manifestBytes = new byte[manifestLen];
                BsPatch.readFully(in, manifestBytes, 0, manifestLen);
                try {
                    // new String replaces malformed UTF-8 instead of throwing, so only a JSON
                    // parse error becomes a rejection here.
                    manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new RejectedPatch("unreadable patch manifest");
                }
            }

            // Bind to this app, device and running code.
            long manifestPatchSize = manifest.optLong("patchSize", -1);
            // Every field that goes into the signed text is compared with this device's values
            // before verification, so a manifest for another app, ABI or base code is rejected.
            // The format must be 2.
            if (manifest.optInt("format", 0) != 2
                    || !appId.equals(manifest.optString("appId"))
                    || !base.arch.equals(manifest.optString("arch"))
                    || !base.sha256.equals(manifest.optString("baseSha256"))
                    || !patchSha256.equals(manifest.optString("patchSha256"))
                    || manifestPatchSize <= 0 || manifestPatchSize > MAX_FILE_BYTES) {
                throw new RejectedPatch("patch was not made for this app id and base code");
            }
            // Six newline-joined fields in a fixed order, with patchSize in its decimal long form.
            // The signer must build exactly the same text.
            String signedText = "im-hot-patch-v2\n" + appId + "\n" + base.arch + "\n"
                    + base.sha256 + "\n" + patchSha256 + "\n" + manifestPatchSize;
            // An empty or malformed signature makes verifySignature return false.
            if (!verifySignature(signedText, manifest.optString("signature"))) {
                throw new RejectedPatch("signature rejected");
            }

            // Apply, then verify the result against the signed hash.
            File result = new File(tmpDir, "libapp.so");
            // The diff body starts at bodyOffset inside the downloaded file. The base is either
            // the extracted library or the copy made in scratch.
            BsPatch.apply(baseFile(context, base, tmpDir), downloaded, bodyOffset, result);
            // Both the size and the SHA-256 of the output must match the signed manifest. The
            // patch hash therefore names the final library, not the download.
            if (result.length() != manifestPatchSize
                    || !patchSha256.equals(sha256(result))) {
                throw new RejectedPatch("result does not match the signed hash");
            }

            File finalFile = patchFile(context, patchSha256);
            // Any stale directory for the same hash is removed first, so mkdirs can succeed. tmp
            // and patches share files/hot_patch, so renameTo stays on one filesystem.
            deleteRecursively(finalFile.getParentFile());
            if (!finalFile.getParentFile().mkdirs() || !result.renameTo(finalFile)) {
                throw new IOException("cannot move the patch into place");
            }
            // Marked read-only once in place. Start-up compares only its size against next_size.
            finalFile.setReadOnly();

            // The pending slot is written only after the file is in place. A crash before this
            // commit leaves an orphan directory, which the next start sweeps away.
            synchronized (LOCK) {
                SharedPreferences.Editor editor = prefs.edit()
                        .putString("next_sha", patchSha256)
                        .putLong("next_size", manifestPatchSize)
                        .putInt("next_no", Math.max(0, patchNo));
                queueReport(prefs, editor, patchSha256, "downloaded", "");
                editor.commit();
                // A newer offer supersedes an older downloaded patch.
                if (!next.isEmpty() && !next.equals(patchSha256)) {
                    deleteRecursively(patchFile(context, next).getParentFile());
                }
            }
            Log.i(TAG, "patch " + shortSha(patchSha256)
                    + " downloaded and verified; it takes effect on next start");
            return result("downloaded", "takes effect on next start");
        } catch (DownloadFailure e) {
            Log.w(TAG, "patch " + shortSha(patchSha256) + " download failed: " + e);
            long retry = e.corrupt ? CORRUPT_RETRY_MS : NETWORK_RETRY_MS;
            retryLater(context, fileSha256, retry);
            if (e.corrupt) {
                queueReportNow(context, patchSha256, "failed", String.valueOf(e));
            }
            return result("error", String.valueOf(e.getMessage()));
        } catch (RejectedPatch e) {
            Log.w(TAG, "patch " + shortSha(patchSha256) + " rejected: " + e);
            rejectFile(context, fileSha256);
            synchronized (LOCK) {
                SharedPreferences.Editor editor = prefs.edit();
                addBad(prefs, editor, patchSha256);
                queueReport(prefs, editor, patchSha256, "failed", String.valueOf(e));
                editor.commit();
            }
            return result("error", String.valueOf(e.getMessage()));
        } catch (Throwable e) {
            Log.w(TAG, "patch " + shortSha(patchSha256) + " failed: " + e);
            retryLater(context, fileSha256, APPLY_RETRY_MS);
            queueReportNow(context, patchSha256, "failed", String.valueOf(e));
            return result("error", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit path. On success, the result has already been renamed out of the
            // scratch directory.
            deleteRecursively(tmpDir);
        }
    }

    /**
     * Same comma-separated format and 64-character filter as badPatches.
     */
    private static List<String> rejectedFiles(SharedPreferences prefs) {
        List<String> list = new ArrayList<>();
        for (String sha : prefs.getString("rejected_files", "").split(",")) {
            if (sha.length() == 64) {
                list.add(sha);
            }
        }
        return list;
    }

    /**
     * Commits on its own, unlike addBad. Capped at 32 entries, with the oldest removed first, and
     * a duplicate changes nothing.
     */
    private static void rejectFile(Context context, String sha) {
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(context);
            List<String> list = rejectedFiles(prefs);
            if (list.contains(sha)) {
                return;
            }
            list.add(sha);
            while (list.size() > 32) {
                list.remove(0);
            }
            prefs.edit().putString("rejected_files", String.join(",", list)).commit();
        }
    }

    /**
     * Only one backoff entry exists, so a failure for a different file replaces the previous
     * file's backoff.
     */
    private static void retryLater(Context context, String file, long delayMs) {
        synchronized (LOCK) {
            prefs(context).edit()
                    .putString("retry_file", file)
                    .putLong("retry_after", System.currentTimeMillis() + delayMs)
                    .commit();
        }
    }

    /**
     * A null message becomes an empty string, so the Dart side always gets both keys.
     */
    private static Map<String, Object> result(String status, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("message", message == null ? "" : message);
        return map;
    }

    /**
     * publicKey holds base64 of an X.509 SubjectPublicKeyInfo EC key, and the signature is base64
     * of an ECDSA signature over the SHA-256 of the UTF-8 text. Any exception, such as bad base64,
     * counts as a rejected signature.
     */
    private static boolean verifySignature(String signedText, String signatureB64) {
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signatureB64, Base64.DEFAULT));
        } catch (Throwable e) {
            Log.w(TAG, "signature check failed: " + e);
            return false;
        }
    }

    private static void fetch(String url, File destination, long expectedSize, String fileSha256,
                              Progress progress) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx response fails as a non-200 code.
            connection.setInstanceFollowRedirects(false);
            // Asks for the body with no content encoding, so the bytes counted and hashed are the
            // file bytes as announced.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code = connection.getResponseCode();
            // Marked not corrupt, so the 10-minute backoff applies.
            if (code != 200) {
                throw new DownloadFailure("download returned " + code, false, null);
            }
            long received = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
                byte[] buffer = new byte[65536];
                if (progress != null) {
                    progress.onProgress(0, expectedSize);
                }
                int read;
                while ((read = in.read(buffer)) > 0) {
                    received += read;
                    // Checked before writing, so the file never grows past the announced size. For
                    // example, with 1000 announced, chunks of 600 and 500 reach 1100 and the
                    // download stops.
                    if (received > expectedSize) {
                        throw new DownloadFailure("download is larger than announced", true, null);
                    }
                    hash.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. After that, calls
                    // are throttled to one per 100 ms, except the chunk that reaches the full
                    // size.
                    if (progress != null && (now - lastReport >= PROGRESS_INTERVAL_MS
                            || received == expectedSize)) {
                        progress.onProgress(received, expectedSize);
                        lastReport = now;
                    }
                }
            }
            // A short body also counts as corrupt: a stream that ends after 800 of 1000 bytes
            // fails here.
            if (received != expectedSize || !fileSha256.equals(hex(hash.digest()))) {
                throw new DownloadFailure("download is corrupt", true, null);
            }
        } catch (DownloadFailure e) {
            throw e;
        } catch (IOException e) {
            // Other I/O errors count as network failures and get the short backoff.
            throw new DownloadFailure("network error: " + e, false, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Raised for a file received intact that fails the format, binding, signature or result
     * checks. install adds it to both the rejected and the bad lists.
     */
    private static final class RejectedPatch extends IOException {
        RejectedPatch(String message) {
            super(message);
        }
    }

    /**
     * corrupt separates size or hash mismatches, which get a one-hour backoff and a report, from
     * network errors and non-200 responses, which get a 10-minute backoff.
     */
    private static final class DownloadFailure extends IOException {
        final boolean corrupt;

        DownloadFailure(String message, boolean corrupt, Throwable cause) {
            super(message, cause);
            this.corrupt = corrupt;
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase digits per byte, with the sign masked off: byte -1 becomes 255 and prints
     * "ff". A 32-byte digest gives the 64 characters that the regex and list checks expect.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Depth-first, so directories are emptied before their own delete. Null or missing paths do
     * nothing, and delete failures are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Restart the application process. The new process re-runs bootstrap and
     *  starts with the pending patch. */
    static void restartApp() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launchable component nothing happens, and the process keeps running.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        // makeRestartActivityTask builds an intent that clears the task and starts the launcher
        // activity as its root.
        Intent intent = Intent.makeRestartActivityTask(launch.getComponent());
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
        // Exiting ends this process, so the relaunched activity starts in a new one, where
        // bootstrap promotes the pending patch.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Identity of the packaged libapp.so chosen by resolveBase: its ABI, SHA-256, byte size and
     * the APK that holds it.
     */
    private static final class Base {
        String arch;
        String sha256;
        long size;
        String apkPath;
    }

    /** The first Activity created in a process running a patch counts as a
     *  boot attempt. The patch is rolled back after too many attempts without
     *  a clean start. */
    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts at most once per process, and only when a patch was loaded. A start that fails
         * before markBootSuccessful leaves the increment for prepareCurrentPatch to judge at the
         * next start.
         */
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (LOCK) {
                if (loadedSha.isEmpty() || attemptCounted) {
                    return;
                }
                attemptCounted = true;
                // appContext is set here, because the callback is registered only after bootstrap
                // stored it.
                SharedPreferences prefs = prefs(appContext);
                prefs.edit().putInt("boot_attempts", prefs.getInt("boot_attempts", 0) + 1).commit();
            }
        }

        /**
         * The remaining callbacks have no role in boot counting and stay empty.
         */
        @Override public void onActivityStarted(Activity activity) {
        }

        @Override public void onActivityResumed(Activity activity) {
        }

        @Override public void onActivityPaused(Activity activity) {
        }

        @Override public void onActivityStopped(Activity activity) {
        }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override public void onActivityDestroyed(Activity activity) {
        }
    }
}
