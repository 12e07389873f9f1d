/*
 * Fetches the page at the first URL, downloads the image inside its "photobox" block, then reads
 * the rows of its "songlist" table and reports each song name. Results go through publishProgress
 * as Object values, first one Bitmap and then Strings, and onProgressUpdate routes them to the
 * listener by exact class. The task returns 1 only if the page, the image and the table were all
 * found; an earlier miss returns 0, which onPostExecute passes to AT_OnEnd as true.
 */
package com.nordefen.ringmk.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.nordefen.ringmk.utils.NetUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class AlbumTask extends AsyncTask<String, Object, Integer> {

  public AlbumTask(Listener l) {
    mListener = l;
  }

  @Override
  protected Integer doInBackground(String... reqURLs) {
    // 0 means failure: onPostExecute passes result != 1, so each early return reports an error to
    // the listener.
    int longbackOK = 0;

    String songHTML = NetUtils.loadStringAsPCZH(reqURLs[0]);
    if (songHTML == null)
      return longbackOK;

    ///////////////////////////////////////
    // parse album art
    ///////////////////////////////////////
    Bitmap albumArt = parseAlbumArt(songHTML);
    if (albumArt == null)
      return longbackOK;
    // The image is published before any song row, so the listener gets the art first; a missing
    // image stops the task before the table is read.
    publishProgress(albumArt);

    ///////////////////////////////////////
    // parse album song
    ///////////////////////////////////////
    String songlist = LastfmChartTask.getRangeText(songHTML, "songlist", "</table>");
    if (songlist == null)
      return longbackOK;
    int posLap = 0;
    // the first row is skipped
    String albumSong = LastfmChartTask.getRangeText(songlist, "<tr>", "</tr>");
    // The first row found only sets the starting offset; its contents never reach parseAlbumSong.
    while (albumSong != null) {
      // The search offset moves past the end of the row just read. The loop ends when no further
      // <tr>...</tr> pair is found from that offset.
      posLap = songlist.indexOf(albumSong, posLap) + albumSong.length();

      // next row
      albumSong = LastfmChartTask.getRangeText(songlist, posLap, "<tr>", "</tr>");
      if (albumSong != null) {
        String name = parseAlbumSong(albumSong);
        if (name != null) {
          // Names are HTML-unescaped before publishing, so an entity such as &amp; arrives as &.
          publishProgress(StringEscapeUtils.unescapeHtml(name));
        }
      }
    }

    return 1;
  }

  private static Bitmap parseAlbumArt(String txt) {
    Bitmap avatar = null;
    ///////////////////////////////////////
    // parse album art
    ///////////////////////////////////////
    String photobox = LastfmChartTask.getRangeText(txt, "photobox", "</a>");
    if (photobox != null) {
      String albumArtURL = LastfmChartTask.getRangeText(photobox, "src=\"", "\"");
      if (albumArtURL != null) {
        avatar = NetUtils.loadBitmap(albumArtURL);
      }
    }

    return avatar;
  }

  private static String parseAlbumSong(String txt) {
    String retval = null;
    // The name comes from the cell after the first closing </td>, so the row's first cell is
    // passed over.
    int pos = txt.indexOf("</td>");
    if (pos < 0)
      return retval;
    String song = txt.substring(pos);

    String name = LastfmChartTask.getRangeText(song, "<td>", "</td>");
    if (name == null)
      return retval;
    // If "hidden" is absent, pos is -1, and String.indexOf treats a negative start as 0, so the
    // search runs from the start of the cell. Example: a cell holding <a hidden s="Song"> yields
    // Song.
    pos = name.indexOf("hidden");
    retval = LastfmChartTask.getRangeText(name, pos, "s=\"", "\"");
    return retval;
  }

  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.AT_OnBegin();
  }

  @Override
  protected void onProgressUpdate(Object... objs) {
    if (mListener != null) {
      // This is an exact class comparison, so an object of a subclass would match neither branch
      // and be dropped.
      if (objs[0].getClass() == Bitmap.class) {
        mListener.AT_OnAlbumArtReady((Bitmap) objs[0]);
      } else if (objs[0].getClass() == String.class) {
        mListener.AT_OnAlbumSongReady((String) objs[0]);
      }
    }
  }

  @Override
  protected void onPostExecute(Integer result) {
    if (mListener != null)
      mListener.AT_OnEnd(result != 1);
  }

  @Override
  protected void onCancelled() {
    mListener = null;
  }

  public static interface Listener {
    void AT_OnBegin();

    void AT_OnAlbumArtReady(Bitmap art);

    void AT_OnAlbumSongReady(String song);

    void AT_OnEnd(boolean isException);
  }

  private Listener mListener = null;

}
