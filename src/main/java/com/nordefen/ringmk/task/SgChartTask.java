package com.nordefen.ringmk.task;

import android.os.AsyncTask;

import com.nordefen.ringmk.utils.NetUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Downloads a music chart page and publishes one SearchResult per chart row, in rank order. Each
 * row is a <tr class="song"> whose "songname" and "singer" cells hold the title and the artist.
 * The result is 1 when the page was read and 0 for an unknown command or a failed download.
 */
public class SgChartTask extends AsyncTask<String, SearchResult, Integer> {
  public static final String CMD_URL = "2";

  private static final String ROW_START = "<tr class=\"song\"";

  public SgChartTask(Listener l) {
    mListener = l;
  }

  @Override
  protected Integer doInBackground(String... params) {
    if (!CMD_URL.equals(params[0]))
      return 0;
    String html = NetUtils.loadStringAsPCZH(params[1]);
    if (html == null)
      return 0;

    int posLap = 0;
    String row = LastfmChartTask.getRangeText(html, posLap, ROW_START, "</tr>");
    while (row != null && !isCancelled()) {
      SearchResult data = new SearchResult();
      data.mSong = parseCell(row, "songname");
      data.mArtist = parseCell(row, "singer");
      if (data.mSong != null)
        publishProgress(data);
      posLap = html.indexOf(ROW_START, posLap) + ROW_START.length() + row.length();
      row = LastfmChartTask.getRangeText(html, posLap, ROW_START, "</tr>");
    }
    return 1;
  }

  private static String parseCell(String row, String cellClass) {
    String cell = LastfmChartTask.getRangeText(row, "class=\"" + cellClass + "\">", "</td>");
    if (cell == null)
      return null;
    return StringEscapeUtils.unescapeHtml(cell.replaceAll("\\<.*?>", "")).trim();
  }

  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.SST_OnBegin();
  }

  @Override
  protected void onProgressUpdate(SearchResult... datas) {
    if (mListener != null)
      mListener.SST_OnDataReady(datas[0]);
  }

  @Override
  protected void onPostExecute(Integer result) {
    if (mListener != null)
      mListener.SST_OnFinished(result != 1);
  }

  @Override
  protected void onCancelled() {
    mListener = null;
  }

  public static interface Listener {
    void SST_OnBegin();

    void SST_OnDataReady(SearchResult data);

    void SST_OnFinished(boolean b);
  }

  private Listener mListener = null;
}
