/*
 * Stores download requests in a SQLite table and starts fetching each one on its own thread as
 * soon as it is inserted. Insert returns the row uri at once, before the fetch ends; the fetch
 * later writes the file path into _data through update and asks the media scanner to index the
 * file. Query, update and delete act on the whole table for the collection uri, or on one row when
 * the uri ends in an id.
 */
package com.nordefen.ringmk.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.nordefen.ringmk.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The download queue. Each insert stores a request (title, artist, album, lyric, control, uri,
 * mimetype, hint) and fetches its uri in the background into the external storage Music folder,
 * in a file named from the hint. When the file is written the row records it in _data and the file
 * is handed to the media scanner.
 */
public class DownloadQueue extends ContentProvider {
  public static final String AUTHORITY = "com.nordefen.ringmk.downloads";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

  private static final String TABLE = "downloads";

  private SQLiteOpenHelper mHelper;

  @Override
  public boolean onCreate() {
    mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
            + " artist TEXT, album TEXT, lyric TEXT, control INTEGER, uri TEXT, mimetype TEXT,"
            + " hint TEXT, _data TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // SQLiteDatabase.insert gives -1 when no row is written, so a failed insert returns null and
    // starts no fetch.
    long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
    if (id < 0)
      return null;
    final Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
    // Source and hint are taken from the values before the thread starts, so the thread never has
    // to read the row back.
    final String source = values.getAsString("uri");
    final String hint = values.getAsString("hint");
    // Insert does not wait for the thread; callers can only tell the download finished when the
    // row's _data is set.
    new Thread(new Runnable() {
      public void run() {
        fetch(row, source, hint);
      }
    }, "download-" + id).start();
    return row;
  }

  /** Fetches source into the Music folder; a failed fetch leaves no file. */
  void fetch(Uri row, String source, String hint) {
    // load gives null on any failure or non-200 answer, so the fetch then ends with no file and
    // _data left unset.
    byte[] data = source == null ? null : NetUtils.load(source, null, null);
    if (data == null)
      return;
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    // Characters not allowed in file names become underscores, e.g. hint "AC/DC: Live" gives
    // "AC_DC_ Live.mp3"; an existing file of that name is overwritten.
    File file = new File(dir, hint.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
    try {
      dir.mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(data);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // A partly written file is removed so that the media scanner never sees it.
      file.delete();
      return;
    }
    ContentValues done = new ContentValues();
    done.put("_data", file.getPath());
    // The row uri makes update match only this download's row.
    update(row, done, null, null);
    Context context = getContext();
    // Scanning adds the new file to the media library so it shows up among the device's songs.
    MediaScannerConnection.scanFile(context, new String[] {file.getPath()}, null, null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
        args(uri, selectionArgs), null, null, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type is reported for any uri.
    return null;
  }

  /** A row's uri (…/downloads/<id>) narrows the selection to that row. */
  private static String where(Uri uri, String selection) {
    // The collection uri …/downloads has one path segment and a row uri …/downloads/7 has two. A
    // caller's selection is kept in parentheses after the id test, so "_id=?" is always the first
    // placeholder.
    if (uri.getPathSegments().size() < 2)
      return selection;
    return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
  }

  private static String[] args(Uri uri, String[] selectionArgs) {
    if (uri.getPathSegments().size() < 2)
      return selectionArgs;
    // The id goes first to match the first placeholder from where, e.g. uri …/downloads/7 with
    // args {"x"} gives {"7", "x"}.
    int n = selectionArgs == null ? 0 : selectionArgs.length;
    String[] all = new String[n + 1];
    all[0] = uri.getLastPathSegment();
    if (n > 0)
      System.arraycopy(selectionArgs, 0, all, 1, n);
    return all;
  }
}
