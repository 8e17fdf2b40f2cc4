/*
 * Calls HotPatch.bootstrap with the context when Android creates the provider, which happens at
 * process start before Application.onCreate. The provider serves no data: query and getType return
 * null, insert returns null, and delete and update report 0 rows.
 */
package com.tortevel.release;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

// 在 ContentProvider 创建时初始化 HotPatch。
public final class HotPatchInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            HotPatch.bootstrap(getContext());
        }
        return false;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
