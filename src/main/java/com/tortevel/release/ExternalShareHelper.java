/*
 * Turns an incoming share Intent into a plain map: the shared text, if any, and a list of items,
 * each describing a private copy of a shared stream in the app cache. parseIntent takes stream
 * URIs from the SEND or SEND_MULTIPLE extras and falls back to ClipData only when those yield
 * nothing, passing each new URI to copyUri. copyUri rejects content owned by this app, resolves a
 * MIME type and display name, copies the bytes under a collision-free name and reports path, name,
 * type and size. A failure on any item aborts the whole parse with IOException.
 */
package com.tortevel.release;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ExternalShareHelper {

    /**
     * Subdirectory of the app cache dir that receives every copied file; it is created on first
     * use.
     */
    private static final String SHARE_CACHE_DIR = "external_share";

    private ExternalShareHelper() {
    }

    public static Map<String, Object> parseIntent(Context context, Intent intent) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("source", "android_intent");
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        payload.put("items", items);

        String text = extractText(intent);
        if (!TextUtils.isEmpty(text)) {
            payload.put("text", text);
        }

        String action = intent.getAction();
        String intentMimeType = intent.getType();
        // URI strings already added, shared by the extras and ClipData passes so the same URI is
        // copied at most once per intent.
        HashSet<String> seenUris = new HashSet<>();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            addUriIfNeeded(context, items, seenUris, uri, intentMimeType);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (uris != null) {
                for (Uri uri : uris) {
                    addUriIfNeeded(context, items, seenUris, uri, intentMimeType);
                }
            }
        }

        // ClipData is read only when the extras gave no items, e.g. a SEND intent whose
        // EXTRA_STREAM is null but whose ClipData carries the URI; the intent's type still serves
        // as the MIME fallback for these.
        if (items.isEmpty() && intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                ClipData.Item clipItem = intent.getClipData().getItemAt(i);
                Uri uri = clipItem.getUri();
                addUriIfNeeded(context, items, seenUris, uri, intentMimeType);
            }
        }

        return payload;
    }

    private static <T> T getParcelableExtra(Intent intent, String name, Class<T> type) {
        // From API 33 the typed getter is used; below it the untyped result is cast, which throws
        // ClassCastException if the extra holds another type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, type);
        }
        return type.cast(getParcelableExtraLegacy(intent, name));
    }

    private static <T> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(name, type);
        }

        // On older versions, elements of the wrong type are dropped rather than failing the call.
        ArrayList<?> values = getParcelableArrayListExtraLegacy(intent, name);
        if (values == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<>(values.size());
        for (Object value : values) {
            if (type.isInstance(value)) {
                result.add(type.cast(value));
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static Object getParcelableExtraLegacy(Intent intent, String name) {
        return intent.getParcelableExtra(name);
    }

    @SuppressWarnings("deprecation")
    private static ArrayList<?> getParcelableArrayListExtraLegacy(Intent intent, String name) {
        return intent.getParcelableArrayListExtra(name);
    }

    private static void addUriIfNeeded(
            Context context,
            ArrayList<Map<String, Object>> items,
            Set<String> seenUris,
            Uri uri,
            String fallbackMimeType
    ) throws IOException {
        // Set.add returns false for a repeated URI string, so nulls and duplicates are skipped
        // before any copy.
        if (uri == null || !seenUris.add(uri.toString())) {
            return;
        }
        items.add(copyUri(context, uri, fallbackMimeType));
    }

    private static Map<String, Object> copyUri(Context context, Uri uri, String fallbackMimeType) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // This app's own files and providers are never copied out as shared content.
        boolean ownData;
        // Both paths are canonicalised so ".." segments or symlinks resolve before comparing; the
        // trailing separator means a data dir ending in "pkg" matches "pkg/x" but not a sibling
        // "pkg2/x".
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            ownData = new File(String.valueOf(uri.getPath())).getCanonicalPath().startsWith(dataDir);
        } else {
            // For other schemes the authority is resolved to its provider, and the URI counts as
            // own data when that provider belongs to this package; a missing or unknown authority
            // is let through.
            ProviderInfo provider = uri.getAuthority() == null
                    ? null
                    : context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            ownData = provider != null && context.getPackageName().equals(provider.packageName);
        }
        if (ownData) {
            throw new IOException("Refusing this app's own data: " + uri);
        }
        // MIME type precedence: the resolver's answer, then the intent's type, then
        // application/octet-stream.
        String mimeType = resolver.getType(uri);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = TextUtils.isEmpty(fallbackMimeType)
                    ? "application/octet-stream"
                    : fallbackMimeType;
        }
        String name = queryDisplayName(resolver, uri);
        File dir = new File(context.getCacheDir(), SHARE_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create cache dir: " + dir.getAbsolutePath());
        }
        String safeName = sanitizeFileName(name);
        // The random UUID prefix keeps two shares with the same display name from overwriting each
        // other.
        File targetFile = new File(dir, UUID.randomUUID() + "_" + safeName);

        try (InputStream input = resolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(targetFile)) {
            if (input == null) {
                throw new IOException("Cannot open input stream for uri: " + uri);
            }
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }

        Map<String, Object> item = new HashMap<>();
        item.put("path", targetFile.getAbsolutePath());
        // fileName keeps the unsanitised display name; only the stored path uses the sanitised
        // one.
        item.put("fileName", name);
        item.put("mimeType", mimeType);
        item.put("type", classifyType(mimeType));
        // size is the length of the copy on disk, not a size reported by the provider.
        item.put("size", targetFile.length());
        return item;
    }

    private static String extractText(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            return text.toString().trim();
        }
        return null;
    }

    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            // Any failure in the query is swallowed so the name falls back to the URI rather than
            // failing the share.
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String fallback = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(fallback)) {
            // Keeps only the text after a slash inside the last segment, e.g. "a/b.jpg" gives
            // "b.jpg"; a segment ending in a slash, such as "a/", is returned unchanged.
            int slash = fallback.lastIndexOf('/');
            if (slash >= 0 && slash < fallback.length() - 1) {
                return fallback.substring(slash + 1);
            }
            return fallback;
        }
        return "shared_file";
    }

    private static String sanitizeFileName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar become '_',
        // e.g. "a:b?.txt" gives "a_b_.txt"; a blank name like "   " trims to empty and becomes
        // "shared_file".
        String trimmed = TextUtils.isEmpty(name) ? "shared_file" : name.trim();
        String sanitized = trimmed.replaceAll("[\\\\/:*?\"<>|]", "_");
        return sanitized.isEmpty() ? "shared_file" : sanitized;
    }

    private static String classifyType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "file";
        }
        // Locale.US keeps lower-casing independent of the device locale, so "IMAGE/PNG" classifies
        // as image.
        String normalized = mimeType.toLowerCase(Locale.US);
        if (normalized.startsWith("image/")) {
            return "image";
        }
        if (normalized.startsWith("video/")) {
            return "video";
        }
        return "file";
    }
}
