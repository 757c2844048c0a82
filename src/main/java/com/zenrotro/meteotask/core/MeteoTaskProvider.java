/*
 * Read-only content provider that serves files from the app's assets. openAssetFile does the only
 * real work. getType always reports image/png, query and insert return null, and delete and update
 * change nothing and return 0.
 */
package com.zenrotro.meteotask.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MeteoTaskProvider extends ContentProvider {

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
      throws FileNotFoundException {
    Context context = getContext();
    if (context == null) {
      // No context is attached yet, so there are no assets to open.
      return null;
    }
    AssetManager am = context.getAssets();
    // Only the last path segment names the asset: a URI ending in "10d.png" opens asset "10d.png".
    // The mode argument is ignored.
    String lastSegment = uri.getLastPathSegment();
    if (lastSegment == null) {
      throw new FileNotFoundException();
    }
    try {
      return am.openFd(lastSegment);
    } catch (IOException e) {
      // Keeps the IOException as the cause while meeting the declared FileNotFoundException.
      throw (FileNotFoundException) new FileNotFoundException(lastSegment).initCause(e);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return "image/png";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public boolean onCreate() {
    return true;
  }
}
