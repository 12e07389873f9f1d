/*
 * Downloads the page at the first URL, takes the contents of its first "lyrbox" div, converts that
 * HTML fragment to plain text with Html.fromHtml and publishes it once to LT_OnReady. A missing
 * page or lyric box ends the task with 0, which LT_OnEnd receives as true.
 */
package com.nordefen.ringmk.task;

import android.os.AsyncTask;
import android.text.Html;

import com.nordefen.ringmk.utils.NetUtils;

public class LyricTask extends AsyncTask<String, String, Integer> {

  public LyricTask(LyricTask.Listener l) {
    mListener = l;
  }

  @Override
  protected Integer doInBackground(String... reqURLs) {
    int longbackOK = 0;
    String songHTML = NetUtils.loadStringAsPCZH(reqURLs[0]);
    if (songHTML == null)
      return longbackOK;


    // get lyric box
    String narrowRange = LastfmChartTask.getRangeText(songHTML, "<div class=\"lyrbox\"", "</div>");
    if (narrowRange == null)
      return longbackOK;
    // The range begins inside the opening div tag, so everything up to its first '>' (the rest of
    // the tag's attributes) is cut off before conversion.
    narrowRange = narrowRange.substring(narrowRange.indexOf(">") + 1);

    publishProgress(Html.fromHtml(narrowRange).toString());

    return 1;
  }

  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.LT_OnBegin();
  }

  @Override
  protected void onProgressUpdate(String... data) {
    if (mListener != null)
      mListener.LT_OnReady(data[0]);

  }

  @Override
  protected void onPostExecute(Integer result) {
    if (mListener != null)
      mListener.LT_OnEnd(result != 1);
  }

  @Override
  protected void onCancelled() {
    mListener = null;
  }

  public static interface Listener {
    void LT_OnBegin();

    void LT_OnReady(String lyrics);

    void LT_OnEnd(boolean isException);
  }

  private Listener mListener = null;
}
