/*
 * Serves reads of files in the app's private files folder through content URIs built by getUri.
 * The share target receives the URI and opens it here, and getType gives its MIME type from the
 * file extension. The provider keeps no state and offers no rows, inserts, updates or deletes.
 */
package com.elravo.fzmobile.fzview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;

/**
 * Hands the images that shareData keeps in the app's private files to the app chosen to share
 * them, which gets read access through the share intent.
 */
public class SharedImageProvider extends ContentProvider {
	static Uri getUri(Context context, String fileName) {
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".sharedimage").appendPath(fileName).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the shared images, and only files directly in the app's files folder.
		final String fileName = uri.getLastPathSegment();
		if (fileName == null || !fileName.startsWith(BaseFzViewController.SHARE_DATA_TEMP_FILE) || fileName.contains("/")) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		// The file is always opened read-only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(getContext().getFileStreamPath(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// An unknown or missing extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
