/*
 * Keeps the library in an in-memory SQLite database, as the helper gets a null name, so each
 * provider instance starts empty, unlike the Android media provider, whose index persists.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media library (authority "media"), on SQLite. It serves the external
 * audio tables that the app reads and writes: songs (audio/media), artists and albums derived from
 * the songs, genres and playlists with their members. Selections, arguments and sort orders go to
 * SQL as given; cursors carry a notification URI and every write notifies it.
 */
public class MediaLibraryProvider extends ContentProvider {
  public static final String AUTHORITY = "media";

  static final Uri ROOT = Uri.parse("content://media/external");

  private static final String SONG_COLUMNS = "_data, title, title_key, artist, artist_id, artist_key,"
      + " album, album_id, album_key, duration, is_music, is_ringtone, is_notification, is_alarm, mime_type";

  private SQLiteOpenHelper mHelper;

  @Override
  public boolean onCreate() {
    mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
            + " album_id INTEGER, album_key TEXT, duration INTEGER, is_music INTEGER DEFAULT 1,"
            + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, mime_type TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER,"
            + " audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
            + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key,"
            + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id, genre_id, "
            + SONG_COLUMNS + " FROM genre_map JOIN audio ON audio._id = genre_map.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, audio_id, playlist_id,"
            + " play_order, " + SONG_COLUMNS + " FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  /**
   * What a URI addresses: the table or view, the column that its id narrows, and that id. Paths:
   * audio/media[/id], audio/artists, audio/albums, audio/genres[/id[/members]],
   * audio/playlists[/id[/members]].
   */
  private static String[] target(Uri uri) {
    List<String> seg = uri.getPathSegments();
    // Only external audio paths are served; any other is an IllegalArgumentException here, while
    // the Android media provider also serves images, video and files.
    if (seg.size() < 3 || !"audio".equals(seg.get(1)))
      throw new IllegalArgumentException("Unknown URI " + uri);
    String kind = seg.get(2);
    String id = seg.size() > 3 ? seg.get(3) : null;
    boolean members = seg.size() > 4 && "members".equals(seg.get(4));
    if (kind.equals("media"))
      return new String[] {"audio", "_id", id};
    if (kind.equals("artists") || kind.equals("albums"))
      return new String[] {kind, "_id", id};
    if (kind.equals("genres"))
      return members ? new String[] {"genre_members", "genre_id", id} : new String[] {"genres", "_id", id};
    if (kind.equals("playlists"))
      return members ? new String[] {"playlist_members", "playlist_id", id}
          : new String[] {"playlists", "_id", id};
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  private static String where(String[] target, String selection) {
    if (target[2] == null)
      return selection;
    String byId = target[1] + "=?";
    return selection == null || selection.trim().length() == 0 ? byId : byId + " AND (" + selection + ")";
  }

  private static String[] args(String[] target, String[] selectionArgs) {
    if (target[2] == null)
      return selectionArgs;
    int n = selectionArgs == null ? 0 : selectionArgs.length;
    String[] all = new String[n + 1];
    all[0] = target[2];
    if (n > 0)
      System.arraycopy(selectionArgs, 0, all, 1, n);
    return all;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String[] t = target(uri);
    Cursor c = mHelper.getReadableDatabase().query(t[0], projection, where(t, selection), args(t, selectionArgs),
        null, null, sortOrder);
    c.setNotificationUri(getContext().getContentResolver(), ROOT);
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String[] t = target(uri);
    SQLiteDatabase db = mHelper.getWritableDatabase();
    long id;
    if (t[0].equals("audio")) {
      id = db.insert("audio", null, derive(db, new ContentValues(values)));
    } else if (t[0].endsWith("_members")) {
      ContentValues member = new ContentValues();
      member.put("audio_id", values.getAsLong("audio_id"));
      boolean genre = t[0].startsWith("genre");
      member.put(genre ? "genre_id" : "playlist_id", Long.parseLong(t[2]));
      if (!genre)
        member.put("play_order", values.getAsInteger("play_order"));
      id = db.insert(genre ? "genre_map" : "playlist_map", null, member);
    } else if (t[2] == null && (t[0].equals("genres") || t[0].equals("playlists"))) {
      id = db.insert(t[0], null, values);
    } else {
      throw new UnsupportedOperationException("Insert into " + uri);
    }
    if (id < 0)
      return null;
    notifyChange(uri);
    return ContentUris.withAppendedId(uri, id);
  }

  /** Fills the keys and the artist and album ids from the names, as the device does. */
  private static ContentValues derive(SQLiteDatabase db, ContentValues v) {
    if (v.containsKey("title"))
      v.put("title_key", key(v.getAsString("title")));
    for (String name : new String[] {"artist", "album"}) {
      if (!v.containsKey(name))
        continue;
      String value = v.getAsString(name);
      v.put(name + "_key", key(value));
      Cursor c = db.rawQuery("SELECT " + name + "_id FROM audio WHERE " + name + " IS ? UNION ALL"
          + " SELECT IFNULL(MAX(" + name + "_id), 0) + 1 FROM audio", new String[] {value});
      try {
        c.moveToFirst();
        v.put(name + "_id", c.getLong(0));
      } finally {
        c.close();
      }
    }
    return v;
  }

  /**
   * Keys are only trimmed lower case here; MediaStore.Audio.keyFor also drops a leading article
   * such as "the" and builds a collation key, so sorting by key can differ.
   */
  private static String key(String name) {
    return name == null ? null : name.trim().toLowerCase();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    String[] t = target(uri);
    // Only song rows can be updated; genres and playlists throw here, while the Android media
    // provider accepts updates to them, such as renaming a playlist.
    if (!t[0].equals("audio"))
      throw new UnsupportedOperationException("Update of " + uri);
    SQLiteDatabase db = mHelper.getWritableDatabase();
    int n = db.update("audio", derive(db, new ContentValues(values)), where(t, selection), args(t, selectionArgs));
    notifyChange(uri);
    return n;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    String[] t = target(uri);
    // Only song rows can be deleted here; the Android media provider also deletes playlists and
    // their members.
    if (!t[0].equals("audio"))
      throw new UnsupportedOperationException("Delete of " + uri);
    SQLiteDatabase db = mHelper.getWritableDatabase();
    String gone = "audio_id NOT IN (SELECT _id FROM audio)";
    int n = db.delete("audio", where(t, selection), args(t, selectionArgs));
    db.delete("genre_map", gone, null);
    db.delete("playlist_map", gone, null);
    notifyChange(uri);
    return n;
  }

  private void notifyChange(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null);
  }

  @Override
  public String getType(Uri uri) {
    // Every URI reports audio/mpeg; the Android media provider gives the audio/media collection
    // the directory type MediaStore.Audio.Media.CONTENT_TYPE.
    return "audio/mpeg";
  }

  /** A song's file, for those that read the audio through its content URI. */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Cursor c = query(uri, new String[] {"_data"}, null, null, null);
    try {
      if (!c.moveToFirst() || c.getString(0) == null)
        throw new FileNotFoundException(uri.toString());
      return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    } finally {
      c.close();
    }
  }

  /**
   * Fills the library from a data file whose lines are "song|title|artist|album|folder|seconds"
   * (with a seventh field "gbk" for a tag stored as GBK bytes read as ISO-8859-1),
   * "genre|name|title,title" and "playlist|name|title,title". Each song's file is written under
   * the external storage Music folder as a silent MP3 of its length.
   */
  public static void seed(Context context, InputStream data) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    Map<String, Long> ids = new HashMap<String, Long>();
    BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null;) {
      String[] f = line.split("\\|");
      if (f[0].equals("song")) {
        File dir = new File(music, f[4]);
        dir.mkdirs();
        File file = new File(dir, f[1] + ".mp3");
        OutputStream out = new FileOutputStream(file);
        try {
          SilentMp3.write(out, Integer.parseInt(f[5]));
        } finally {
          out.close();
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("title", f.length > 6 && f[6].equals("gbk")
            ? new String(f[1].getBytes(Charset.forName("GBK")), StandardCharsets.ISO_8859_1) : f[1]);
        v.put("artist", f[2]);
        v.put("album", f[3]);
        v.put("duration", Integer.parseInt(f[5]) * 1000);
        v.put("mime_type", "audio/mpeg");
        ids.put(f[1], ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v)));
      } else if (f[0].equals("genre") || f[0].equals("playlist")) {
        boolean genre = f[0].equals("genre");
        ContentValues v = new ContentValues();
        v.put("name", f[1]);
        long id = ContentUris.parseId(resolver.insert(genre ? MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
            : MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
        Uri members = genre ? MediaStore.Audio.Genres.Members.getContentUri("external", id)
            : MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        int order = 0;
        for (String title : f[2].split(",")) {
          ContentValues m = new ContentValues();
          m.put("audio_id", ids.get(title));
          m.put("play_order", order++);
          resolver.insert(members, m);
        }
      }
    }
  }
}
