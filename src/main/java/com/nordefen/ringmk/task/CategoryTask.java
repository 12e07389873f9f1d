/*
 * Builds three static lists from the external audio MediaStore in one background pass: artists and
 * albums with the number of music tracks each holds, and folders holding music files with their
 * file counts. Each entry is a HashMap with a name key ("artist", "album" or "directory") and
 * "count". Each section replaces its list with a new object before filling it, and bReady stays
 * false until all three are done, so it is the flag that marks the lists as complete. The listener
 * hears CT_OnBegin before the work and CT_OnEnd after it.
 */
package com.nordefen.ringmk.task;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryTask extends AsyncTask<Context, Integer, Long> {

  /**
   * Shared by all instances; cleared at the start of doInBackground and set only after all three
   * lists are built.
   */
  public static boolean bReady = false;

  public static ArrayList<HashMap<String, Object>> mFoldersList;

  public static ArrayList<HashMap<String, Object>> mAlbumsList;

  public static ArrayList<HashMap<String, Object>> mArtistsList;

  public CategoryTask(CategoryTask.Listener l) {
    mListener = l;
  }

  @Override
  protected Long doInBackground(Context... params) {
    Log.e("CategoryTask", "starting........");
    Context mContext = params[0];

    // Reset first, so a second run marks the earlier results as not ready while it rebuilds them.
    bReady = false;

    // get artist
    mArtistsList = new ArrayList<HashMap<String, Object>>();
    StringBuilder where2 = new StringBuilder();
    // Artists with an empty name are excluded, and sorting by artist_key sets the order of
    // mArtistsList.
    where2.append(MediaStore.Audio.Media.ARTIST + " != ''");
    String[] cols2 = new String[] {"_id", "artist", "number_of_tracks"};
    String whereclause2 = where2.toString();
    Cursor artistCursor =
        mContext.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, cols2, whereclause2, null,
            "artist_key");
    if (artistCursor != null) {

      if (artistCursor.getCount() > 0) {
        artistCursor.moveToFirst();
        while (!artistCursor.isAfterLast()) {
          // add artist nodes
          StringBuilder where3 = new StringBuilder();
          where3.append(MediaStore.Audio.Media.TITLE + " != ''");
          where3.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
          // sqlEscapeString quotes the name, so a name with an apostrophe still forms valid SQL.
          // Example: O'Neil becomes 'O''Neil'.
          where3.append(" AND " + MediaStore.Audio.Media.ARTIST + "="
              + DatabaseUtils.sqlEscapeString(artistCursor.getString(artistCursor.getColumnIndex("artist"))));
          String[] cols3 = new String[] {"_id", "title"};
          String whereclause3 = where3.toString();
          // One extra query per artist. The count is the number of matching Media rows that are
          // music with a non-empty title, not number_of_tracks from the artist row.
          Cursor cur =
              mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols3, whereclause3,
                  null, null);
          // An artist with no such rows is left out of the list.
          if (cur != null && cur.getCount() > 0) {
            HashMap<String, Object> localHashMap = new HashMap<String, Object>();
            localHashMap.put("artist", artistCursor.getString(artistCursor.getColumnIndex("artist")));
            localHashMap.put("count", cur.getCount());
            mArtistsList.add(localHashMap);
          }
          if (cur != null) {
            cur.close();
          }

          artistCursor.moveToNext();
        }
      }
      artistCursor.close();
    }

    if (artistCursor != null) {
      artistCursor.close();
    }

    // get album
    mAlbumsList = new ArrayList<HashMap<String, Object>>();
    StringBuilder where1 = new StringBuilder();
    where1.append(MediaStore.Audio.Media.ALBUM + " != ''");
    String[] cols1 = new String[] {"_id", "album", "numsongs"};
    String whereclause1 = where1.toString();
    Cursor albumCursor =
        mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols1, whereclause1, null,
            "album_key");
    if (albumCursor != null) {

      if (albumCursor.getCount() > 0) {
        albumCursor.moveToFirst();
        while (!albumCursor.isAfterLast()) {
          // add album nodes
          StringBuilder where3 = new StringBuilder();
          where3.append(MediaStore.Audio.Media.TITLE + " != ''");
          where3.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
          // Albums are matched by numeric _id, not by name, so no quoting is needed and two albums
          // with the same title stay separate.
          where3.append(" AND " + MediaStore.Audio.Media.ALBUM_ID + "="
              + albumCursor.getString(albumCursor.getColumnIndex("_id")));
          String[] cols3 = new String[] {"_id", "title"};
          String whereclause3 = where3.toString();
          Cursor cur =
              mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols3, whereclause3,
                  null, null);
          // Albums with no matching music rows are left out.
          if (cur != null && cur.getCount() > 0) {
            HashMap<String, Object> localHashMap = new HashMap<String, Object>();
            localHashMap.put("album", albumCursor.getString(albumCursor.getColumnIndex("album")));
            localHashMap.put("count", cur.getCount());
            mAlbumsList.add(localHashMap);
          }
          if (cur != null) {
            cur.close();
          }

          albumCursor.moveToNext();
        }
      }
      albumCursor.close();
    }

    if (albumCursor != null) {
      albumCursor.close();
    }

    // get directory
    mFoldersList = new ArrayList<HashMap<String, Object>>();
    StringBuilder where = new StringBuilder();
    where.append(MediaStore.Audio.Media.TITLE + " != ''");
    where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
    String[] cols = new String[] {"_id", "title", "_data"};
    String whereclause = where.toString();
    // Every music file is returned; folders are derived from the file paths, not from a folder
    // table.
    Cursor mCursor =
        mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, whereclause, null, null);
    if (mCursor != null && mCursor.getCount() > 0) {

      mCursor.moveToFirst();

      String curDir;
      while (!mCursor.isAfterLast()) {
        curDir = mCursor.getString(mCursor.getColumnIndex("_data"));
        // The folder is the path up to its last slash. Example: /sdcard/Music/a.mp3 gives
        // /sdcard/Music.
        curDir = curDir.substring(0, curDir.lastIndexOf("/"));
        boolean bAdd = true;
        // Linear scan over the folders found so far, so N files spread over F folders cost up to
        // N*F comparisons.
        for (HashMap<String, Object> dir : mFoldersList) {
          if (dir.get("directory").equals(curDir)) {
            // Parsing toString reads the count whether it is still the initial String "1" or an
            // Integer stored by an earlier increment. Example: "1" becomes 2, then 2 becomes 3.
            dir.put("count", Integer.parseInt(dir.get("count").toString()) + 1);
            bAdd = false;
            break;
          }
        }

        if (bAdd) {
          HashMap<String, Object> localHashMap = new HashMap<String, Object>();
          localHashMap.put("directory", curDir);
          // Stored as a String here; the first increment replaces it with an Integer.
          localHashMap.put("count", "1");
          mFoldersList.add(localHashMap);
        }

        mCursor.moveToNext();
      }

    }

    if (mCursor != null) {
      mCursor.close();
    }


    // 1L is the only value returned, so a run that completes gives CT_OnEnd false.
    bReady = true;
    return 1L;
  }

  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.CT_OnBegin();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {

  }

  @Override
  protected void onPostExecute(Long result) {
    // The Long is unboxed for the comparison; 1L gives false.
    if (mListener != null)
      mListener.CT_OnEnd(result != 1);
  }

  @Override
  protected void onCancelled() {
    // Clearing the listener means no later callback from this task reaches it.
    mListener = null;
  }

  public static interface Listener {
    void CT_OnBegin();

    void CT_OnEnd(boolean isException);

    void CT_OnCategoryReady();
  }

  private Listener mListener = null;
}
