package io.avocado.android.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.avocado.android.imageutils.UrlImageViewHelper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's video files: content://io.avocado.android.video.provider/NAME is the file NAME in the
 * external cache folder, where downloaded videos are cached (VideoUtils.isDownloaded) and where a
 * capture app records the clip that ImagePicker names.
 */
public class AvocadoVideoProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null && (name.contains("/") || name.equals(".."))) {
            throw new IllegalArgumentException("Invalid file name: " + uri);
        }
        return UrlImageViewHelper.getExternalCacheFileLocation(getContext(), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The capture app opens it to write the clip, the app to read or copy it.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
