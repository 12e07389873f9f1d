package com.nordefen.ringmk.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Marks an audio file in the media library as a ringtone, notification and alarm sound.
 */
public class Ringtone {

  /**
   * Insert or update the media row of the file at path with the ringtone flags, and return its
   * URI. A file with no row gets a new one that is not music. A null path gives null.
   */
  public static Uri insertRingtone(ContentResolver resolver, String path, String title) {
    if (path == null)
      return null;
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
    values.put(MediaStore.Audio.Media.IS_ALARM, true);

    Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Cursor c = resolver.query(media, new String[] {MediaStore.Audio.Media._ID},
        MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
    try {
      if (c != null && c.moveToFirst()) {
        Uri row = ContentUris.withAppendedId(media, c.getLong(0));
        resolver.update(row, values, null, null);
        return row;
      }
    } finally {
      if (c != null)
        c.close();
    }
    values.put(MediaStore.Audio.Media.DATA, path);
    values.put(MediaStore.Audio.Media.TITLE, title);
    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    return resolver.insert(media, values);
  }
}
