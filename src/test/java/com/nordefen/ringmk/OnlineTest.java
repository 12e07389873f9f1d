/*
 * Tests the online screens and tasks against pages served through Host.startWeb, with a player
 * installed by Host.installPlayer. open builds a screen from an intent, titles waits until a chart
 * list shows the expected rows, and tap returns the intent a row click started. The tests follow a
 * chart into a title search, page a genre listing through its footer, play a track, check the
 * keyword search screen, and read albums, lyrics and listings straight from the tasks. The web is
 * started again after each test, so stopWeb in one test does not reach the next.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordefen.ringmk.task.AlbumTask;
import com.nordefen.ringmk.task.LastfmChartTask;
import com.nordefen.ringmk.task.LyricTask;
import com.nordefen.ringmk.task.SearchPage;
import com.nordefen.ringmk.task.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

  @Before
  public void startWeb() throws Exception {
    Host.startWeb();
    Host.installPlayer();
  }

  @After
  public void restartWeb() throws Exception {
    Host.startWeb();
  }

  static <T extends Activity> T open(Class<T> screen, Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** The titles that a chart list shows once its task has finished. */
  static List<String> titles(Activity list, int expected) throws InterruptedException {
    ListView view = (ListView) list.findViewById(R.id.popular);
    // await gives up after ten seconds without failing, so a list that never fills returns fewer
    // titles. The short sleep lets rows still arriving after the count is reached show up, which
    // is how a test sees that nothing more was added.
    LibraryTest.await(() -> LibraryTest.rows(view, R.id.Title).size() >= expected);
    Thread.sleep(100);
    return LibraryTest.rows(view, R.id.Title);
  }

  private static void assertEachOnce(int count, List<String> titles) {
    // A set of the same size as the list means no title repeats, so paging added no duplicates.
    assertEquals(count, titles.size());
    assertEquals(count, new HashSet<String>(titles).size());
  }

  private static Intent tap(Activity activity, int listId, int position) {
    ((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void chartsListRankedRowsAndSearchATitle() throws Exception {
    ChartsActivity charts = open(ChartsActivity.class, new Intent());
    // There are ten chart rows, and each must open a list with at least one title.
    assertEquals(10, LibraryTest.rows((ListView) charts.findViewById(R.id.lv_library), R.id.row_title).size());
    for (int row = 0; row < 10; row++) {
      Chartlist100 chart = open(Chartlist100.class, tap(charts, R.id.lv_library, row));
      assertTrue(titles(chart, 1).size() > 0);
    }
    Chartlist100 top = open(Chartlist100.class, tap(charts, R.id.lv_library, 0));
    assertEquals(Arrays.asList("Golden Fields", "River Road", "月亮代表我的心"), titles(top, 3));
    assertEquals("1. ", LibraryTest.rows((ListView) top.findViewById(R.id.popular), R.id.Rank).get(0));

    // Tapping a chart title opens a free-download search for it. Here the third title finds just
    // that one track.
    ChartlistLastfmFreeMD results = open(ChartlistLastfmFreeMD.class, tap(top, R.id.popular, 2));
    assertEquals(Arrays.asList("月亮代表我的心"), titles(results, 1));
  }

  @Test
  public void chartStaysEmptyWithoutTheSite() throws Exception {
    // With the site stopped, the chart must stay empty without failing; the sleep gives the task
    // time to end.
    Host.stopWeb();
    Chartlist100 chart = open(Chartlist100.class, new Intent().putExtra("u", "http://music.sogou.com/song/newtop.html"));
    Thread.sleep(300);
    assertTrue(titles(chart, 0).isEmpty());
  }

  @Test
  public void onlineRingtonesPageOnAndPlay() throws Exception {
    ChartsLastfmFreeMD genres = open(ChartsLastfmFreeMD.class, new Intent());
    assertEquals(27, LibraryTest.rows((ListView) genres.findViewById(R.id.lv_library), R.id.row_title).size());
    // Of the 27 genre rows, row 15 is opened here and row 10 further on.
    ChartlistLastfmFreeMD pop = open(ChartlistLastfmFreeMD.class, tap(genres, R.id.lv_library, 15));
    List<String> first = titles(pop, WebStandIn.PAGE_SIZE);
    assertEachOnce(WebStandIn.PAGE_SIZE, first);
    assertEquals(Arrays.asList("Golden Fields", "Blue Window", "月亮代表我的心"), first.subList(0, 3));
    // Titles with +, % and & must appear exactly as written.
    assertTrue(first.containsAll(Arrays.asList("Plus + Minus", "100% Blue", "Salt & Honey")));

    ListView list = (ListView) pop.findViewById(R.id.popular);
    // The More panel sits inside the list footer. After a first page of twenty rows the footer is
    // at position 20, and clicking it loads the next page, reaching 27 titles.
    View footer = (View) pop.findViewById(R.id.MorePanel).getParent();
    list.performItemClick(footer, 20, 20);
    assertEachOnce(27, titles(pop, 27));
    // With no further page, a footer click at 27 must add nothing, which the pause and the
    // unchanged count check.
    list.performItemClick(footer, 27, 27);
    Thread.sleep(300);
    assertEquals(27, titles(pop, 27).size());

    ChartlistLastfmFreeMD hipHop = open(ChartlistLastfmFreeMD.class, tap(genres, R.id.lv_library, 10));
    assertEquals(20, titles(hipHop, 20).size());
    ListView hipHopList = (ListView) hipHop.findViewById(R.id.popular);
    hipHopList.performItemClick((View) hipHop.findViewById(R.id.MorePanel).getParent(), 20, 20);
    // The second genre's next page adds just two rows after its first twenty.
    assertEquals(Arrays.asList("Night Owl", "Early Bird"), titles(hipHop, 22).subList(20, 22));

    list.performItemClick(null, 1, 1);
    // Item 0 of a row's dialog plays that track, and the player receives the track's download
    // address.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    StreamStarterActivity player = PlayerTest.player(shadowOf(pop).getNextStartedActivity());
    assertEquals("Blue Window", PlayerTest.text(player, R.id.tv_song_name));
    PlayerTest.assertPlaying("http://freedownloads.last.fm/download/4/Blue-Window.mp3");
  }

  @Test
  public void searchListsMatchesAndRefusesEmptyKeyword() throws Exception {
    HomeActivity home = HomeActivityTest.launch();
    home.findViewById(R.id.btn_search).performClick();
    SearchActivity search = open(SearchActivity.class, shadowOf(home).getNextStartedActivity());
    search.findViewById(R.id.btn_go).performClick();
    // An empty keyword only shows the error toast and starts no screen.
    assertEquals(search.getString(R.string.ERR_EMPTY_KEYWORD), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(search).getNextStartedActivity());

    ((EditText) search.findViewById(R.id.et_keyword)).setText("ann avery");
    search.findViewById(R.id.btn_go).performClick();
    ChartlistLastfmFreeMD found = open(ChartlistLastfmFreeMD.class, shadowOf(search).getNextStartedActivity());
    assertEquals(Arrays.asList("Golden Fields", "River Road"), titles(found, 2));

    ((EditText) search.findViewById(R.id.et_keyword)).setText("nothing like this");
    search.findViewById(R.id.btn_go).performClick();
    ChartlistLastfmFreeMD none = open(ChartlistLastfmFreeMD.class, shadowOf(search).getNextStartedActivity());
    Thread.sleep(300);
    assertTrue(titles(none, 0).isEmpty());
  }

  @Test
  public void tasksReadAlbumsLyricsAndListings() throws Exception {
    // AlbumTask sends the art first, then each track name, then false for a run without exception.
    // album drops the art, so each list ends with that false.
    assertEquals(Arrays.asList("One", "Two", "Three", "Four", "Five", "Six", "夜曲", "Eight", false),
        album("14"));
    assertEquals(Arrays.asList("Salt & Honey", false), album("19"));

    List<String> lyrics = new ArrayList<String>();
    new LyricTask(new LyricTask.Listener() {
      public void LT_OnBegin() {}
      public void LT_OnReady(String text) { lyrics.add(text); }
      public void LT_OnEnd(boolean isException) { lyrics.add("end"); }
    }).execute(WebStandIn.songPage("6"));
    LibraryTest.await(() -> lyrics.contains("end"));
    // The lyric text is checked after trimming, so surrounding whitespace does not matter.
    assertEquals("你问我爱你有多深\n我爱你有几分", lyrics.get(0).trim());

    List<String> rows = new ArrayList<String>();
    new LastfmChartTask(new LastfmChartTask.Listener() {
      public void SST_OnBegin() {}
      public void SST_OnDataReady(SearchResult data) { rows.add(data.mArtist + ":" + data.mSong); }
      public void SST_OnPagerReady(SearchPage pager) { rows.add(String.valueOf(pager.mNextLink)); }
      public void SST_OnFinished(boolean b) { rows.add("end"); }
    }).execute(LastfmChartTask.CMD_KEYWORD, "Cara");
    LibraryTest.await(() -> rows.contains("end"));
    // Each listing row arrives as artist:song, the pager's next link is null because there is no
    // further page, and end comes from SST_OnFinished.
    assertEquals(Arrays.asList("Cara Cole:Slow Motion", "Cara Cole:Open Sky", "null", "end"), rows);
  }

  /** The track names and end flag that AlbumTask publishes for a catalogue track's song page. */
  private static List<Object> album(String id) throws Exception {
    List<Object> album = new ArrayList<Object>();
    new AlbumTask(new AlbumTask.Listener() {
      public void AT_OnBegin() {}
      public void AT_OnAlbumArtReady(Bitmap art) { album.add(art); }
      public void AT_OnAlbumSongReady(String song) { album.add(song); }
      public void AT_OnEnd(boolean isException) { album.add(isException); }
    }).execute(WebStandIn.songPage(id));
    // Only a false end flag ends the wait, so a run that ends with an exception waits the full ten
    // seconds and then fails on the result.
    LibraryTest.await(() -> album.contains(false));
    assertTrue(album.get(0) instanceof Bitmap);
    return album.subList(1, album.size());
  }
}
