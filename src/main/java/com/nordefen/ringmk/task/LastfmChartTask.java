/*
 * Downloads a page from a URL built from a keyword or passed in directly, walks the track list
 * inside its "freeTracks" list, and publishes a SearchResult for each row whose expected cells are
 * all present, then one SearchPage with the next-page link. Rows and cells are cut out with
 * getRangeText, a static substring helper that the album, album-art and lyric tasks also call.
 * onProgressUpdate tells the two kinds of published object apart by type and forwards them to the
 * listener, and onPostExecute reports failure when the result is not 1.
 */
package com.nordefen.ringmk.task;

import android.os.AsyncTask;
import android.util.Log;

import com.nordefen.ringmk.utils.NetUtils;
import com.nordefen.ringmk.utils.SiteHelper;
import org.apache.commons.lang.StringEscapeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LastfmChartTask extends AsyncTask<String, Object, Integer> {
  /**
   * params[0] picks the mode: with CMD_KEYWORD, params[1] is a keyword passed to
   * SiteHelper.getSearchLink; with CMD_URL, params[1] is the URL itself.
   */
  public static final String CMD_KEYWORD = "1";

  public static final String CMD_URL = "2";

  public LastfmChartTask(Listener l) {
    mListener = l;
  }

  @Override
  protected Integer doInBackground(String... params) {
    int longbackOK = 0;
    String cmd = params[0];
    String reqURL = "";

    ///////////////////////////////////////
    // build the request url
    ///////////////////////////////////////
    if (cmd.equals(CMD_KEYWORD)) {
      String keyword = params[1];
      reqURL = SiteHelper.getSearchLink(keyword);

      Log.e("Music", "search...1 " + reqURL);
    } else if (cmd.equals(CMD_URL)) {
      reqURL = params[1];
      Log.e("Music", "search...2 " + reqURL);
    } else {
      // Any other command ends the task with 0, which the listener receives as failure.
      return longbackOK;
    }


    ///////////////////////////////////////
    // return SearchResult
    ///////////////////////////////////////
    Log.e("Music", "search...3 ");

    String mHTMLResult = NetUtils.loadStringAsPCZH(reqURL);
    if (mHTMLResult == null)
      return longbackOK;
    Log.e("Music", "search...4 ");

    // sub song list html
    final String pattenTable = "<ul id=\"freeTracks\" odd=\"1\">";
    // Everything before the list's opening tag is dropped, so row searches start inside it; a page
    // without that tag returns 0.
    int posLap = mHTMLResult.indexOf(pattenTable);
    if (posLap < 0)
      return longbackOK;
    String tableBody = mHTMLResult.substring(posLap);

    if (tableBody == null)
      return longbackOK;


    // get rows
    posLap = 0;
    // The first row is found by "<li class" and later rows by "data-track-id="; a page with no
    // first row returns 0 before anything is published.
    String row = getRangeText(tableBody, posLap, "<li class", "</li>");
    if (row == null)
      return longbackOK;

    posLap += 10;
    while (row != null) {
      // A new SearchResult per row, published only if every nested cell is found; a row missing
      // any cell is skipped, along with any fields already parsed into it.
      SearchResult data = new SearchResult();
      // parse current row
      int testPosLap = 0;
      // get cell
      String cell = getRangeText(row, testPosLap, "<a class=\"lfmButton lfmBigButton lfmFreeDownloadButton\"", "</a>");
      if (cell != null) {
        // testPosLap moves past each cell so the next search starts beyond it; the cells must
        // appear in this order within the row.
        testPosLap += cell.length() + 54;

        // parse cell
        parseSongURL(cell, data);

        // test current cell success
        cell = getRangeText(row, testPosLap, "<a href=", "</a>");
        // The second and third anchors are matched only to move testPosLap; their text is never
        // parsed.
        if (cell != null) {
          testPosLap += cell.length() + 8;

          // parse cell
          cell = getRangeText(row, testPosLap, "<a rel=\"nofollow\"", "</a>");
          if (cell != null) {
            testPosLap += cell.length() + 17;

            // parse cell
            cell = getRangeText(row, testPosLap, "<a href=", "/a>");
            if (cell != null) {
              testPosLap += cell.length() + 8;
              // parse data
              parseSong(cell, data);

              // get cell
              cell = getRangeText(row, testPosLap, "<span class", "</span>");
              if (cell != null) {
                testPosLap += cell.length() + 11;

                // parse cell
                cell = getRangeText(row, testPosLap, "class=\"trackArtist\"", "/a>");
                if (cell != null) {
                  testPosLap += cell.length() + 18;
                  parseArtist(cell, data);

                  // parse cell
                  cell = getRangeText(row, testPosLap, "<p class", "</p>");
                  if (cell != null) {
                    // The paragraph cell must be present but is not parsed; the row is published
                    // only once it is found.
                    testPosLap += cell.length() + 8;

                    // no parse cell

                    // save data
                    publishProgress(data);
                  }
                }// if
              }// if
            }// if
          }// if
        }// if
      }// if

      // get next row
      posLap = tableBody.indexOf(row, posLap) + row.length();
      // Searching for the row text from posLap finds this row again and moves posLap past its end,
      // so the next "data-track-id=" match comes after it; the loop ends when no match is left.
      row = getRangeText(tableBody, posLap, "data-track-id=", "</li>");
    }// while

    // parse next page info
    final String PAGEBUTTON_INFOBLOCK2 = "<div class=\"pagination\">";
    // Published once per successful run even without a pagination block, in which case mNextLink
    // is not set here.
    SearchPage pager = new SearchPage();
    String pageNo = getRangeText(mHTMLResult, PAGEBUTTON_INFOBLOCK2, "</div>");
    if (pageNo != null) {
      pager.mNextLink = parseNextPageLink(pageNo);
    }
    publishProgress(pager);

    return 1;
  }

  private static void parseSearchResult(String result) {

  }

  /**
   * Overload that searches from index 0.
   */
  public static String getRangeText(String src, String patternStart, String patternEnd) {
    return getRangeText(src, 0, patternStart, patternEnd);
  }

  /**
   * Returns the text strictly between the first patternStart at or after cur and the next
   * patternEnd after it, or null if either is missing; both markers are excluded. Example:
   * "a<b>x</b>" with "<b>" and "</b>" gives "x". A negative cur acts as 0.
   */
  public static String getRangeText(String src, int cur, String patternStart, String patternEnd) {
    String ret = null;

    int iStart = 0;
    int iEnd = 0;

    iStart = src.indexOf(patternStart, cur);
    if (iStart < 0)
      return ret;
    iStart += patternStart.length();
    iEnd = src.indexOf(patternEnd, iStart);
    if (iEnd < 0)
      return ret;

    ret = src.substring(iStart, iEnd);
    return ret;
  }



  private static boolean parseSong(String cell, SearchResult result) {
    Log.e("Music", "parseSong block" + cell);

    // The title is the text after the trackTitle attribute, up to the next '<'.
    result.mSong = getRangeText(cell, "class=\"trackTitle\">", "<");

    if (result.mSong == null)
      return false;

    try {
      // The steps run in order: URL-decode, strip tags, then unescape entities. Example:
      // "Rock%20%26amp%3B Roll" becomes "Rock &amp; Roll" and then "Rock & Roll". URLDecoder also
      // turns '+' into a space.
      result.mSong = URLDecoder.decode(result.mSong, "utf-8");
      result.mSong = result.mSong.replaceAll("\\<.*?>", "");
      result.mSong = StringEscapeUtils.unescapeHtml(result.mSong);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // A '%' that starts no escape leaves the text as served.
      e.printStackTrace();
    }
    // True whenever a title was found, even if decoding threw.
    return true;
  }

  private static boolean parseArtist(String cell, SearchResult result) {
    Log.e("Music", "parseArtist block" + cell);

    // The artist is the text between the first '>' and the next '<' in the cell, trimmed after
    // decoding.
    result.mArtist = getRangeText(cell, ">", "<");

    if (result.mArtist == null)
      return false;

    try {
      result.mArtist = URLDecoder.decode(result.mArtist, "utf-8");
      result.mArtist = result.mArtist.trim();
      result.mArtist = result.mArtist.replaceAll("\\<.*?>", "");
      result.mArtist = StringEscapeUtils.unescapeHtml(result.mArtist);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // A '%' that starts no escape leaves the text as served.
      e.printStackTrace();
    }
    return true;
  }

  private static boolean parseSongURL(String cell, SearchResult result) {

    // The link is the first double-quoted href in the download button; no host is prepended.
    result.mSongURL = getRangeText(cell, "href=\"", "\"");

    if (result.mSongURL == null)
      return false;

    Log.e("Music", "parseSongURL " + result.mSongURL);
    return true;
  }

  private static String parseNextPageLink(String linkBlock) {
    String NEXTPAGE_FLAG = "nextlink";
    String LINK_FLAG = "href=\"";

    int pos = -1;
    int pos1 = -1;
    int pos2 = -1;
    // Takes the last "nextlink" in the block and the last href=" before it, so the href must
    // precede the marker. Example: <a href="/music?page=2" class="nextlink"> gives /music?page=2.
    pos = linkBlock.lastIndexOf(NEXTPAGE_FLAG);
    if (pos == -1)
      return null;

    pos1 = linkBlock.lastIndexOf(LINK_FLAG, pos);
    if (pos1 == -1)
      return null;

    pos2 = linkBlock.indexOf("\"", pos1 + LINK_FLAG.length());
    if (pos2 == -1)
      return null;

    String link = linkBlock.substring(pos1 + LINK_FLAG.length(), pos2);
    if (link.length() <= 0)
      return null;

    // The site-relative path is made absolute with the last.fm host; an empty href already
    // returned null.
    link = "http://www.last.fm" + link;

    return link;
  }


  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.SST_OnBegin();
  }

  @Override
  protected void onProgressUpdate(Object... datas) {

    if (mListener != null) {
      // isInstance dispatch: rows go to SST_OnDataReady and the pager to SST_OnPagerReady; other
      // types are ignored.
      if (SearchResult.class.isInstance(datas[0])) {
        mListener.SST_OnDataReady((SearchResult) datas[0]);
      } else if (SearchPage.class.isInstance(datas[0])) {
        mListener.SST_OnPagerReady((SearchPage) datas[0]);
      }
    }
  }

  @Override
  protected void onPostExecute(Integer result) {
    // Receives true when the result is not 1, meaning failure.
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

    void SST_OnPagerReady(SearchPage pager);

    void SST_OnFinished(boolean b);
  }

  private Listener mListener = null;
}
