/*
 * Robolectric tests of the player screen, StreamStarterActivity, opened from the song list, from a
 * direct start with a web address, or again from the home screen. Each test clears the static
 * sPlayer, installs a library, player and web host through Host, then clicks views by id and
 * checks the MediaPlayer's data source and play state through Robolectric's shadows. Image and
 * lyric loads are awaited with LibraryTest.await, and one test holds back AsyncTask work to choose
 * when a lookup finishes.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.nordefen.ringmk.editor.RingdroidSelectActivity;
import stubs.Host;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /**
   * The all-songs screen built before each test; its rows are 0 Blue Window, 1 Morning Light, 2
   * Night Train, 3 River Road, 4 月亮代表我的心.
   */
  private SongsActivity mAll;

  @Before
  public void seed() throws Exception {
    // sPlayer is static and is still set after its activity is gone, so it is cleared first; the
    // identity check in streamsAndHomeReplaysWithoutRestart could otherwise see a player from an
    // earlier test.
    StreamStarterActivity.sPlayer = null;
    Host.installMediaLibrary(true);
    Host.installPlayer();
    Host.startWeb();
    mAll = LibraryTest.songs(new Intent());
  }

  static StreamStarterActivity player(Intent intent) {
    // setup() takes the activity through create, start and resume; idling the main looper then
    // runs what those steps posted, so views and player are ready for the asserts.
    StreamStarterActivity player = Robolectric.buildActivity(StreamStarterActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return player;
  }

  static String text(StreamStarterActivity player, int id) {
    return ((TextView) player.findViewById(id)).getText().toString();
  }

  static void assertPlaying(String source) {
    // The shadow records what was given to setDataSource; DataSource.toDataSource puts the path or
    // URL in the same form so the two compare equal.
    assertEquals(DataSource.toDataSource(source), shadowOf(StreamStarterActivity.sPlayer).getDataSource());
    assertTrue(StreamStarterActivity.sPlayer.isPlaying());
  }

  @Test
  public void playsLocalSongAndWalksTheList() {
    // Action 0 of the song dialog on row 1, Morning Light, plays it and starts the player screen.
    SongActionsTest.action(mAll, 1, 0);
    StreamStarterActivity player = player(shadowOf(mAll).getNextStartedActivity());
    assertEquals("Morning Light", text(player, R.id.tv_song_name));
    assertEquals("Ann Avery", text(player, R.id.tv_artist_name));
    assertPlaying(LibraryTest.path(mAll, "Morning Light"));

    // Next steps one row down, from Morning Light at 1 to Night Train at 2, and switches the
    // source with it.
    player.findViewById(R.id.btn_next).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Night Train", text(player, R.id.tv_song_name));
    assertPlaying(LibraryTest.path(mAll, "Night Train"));
    // Two Prev clicks step back two rows, Night Train to Morning Light to Blue Window, with one
    // idle after both.
    player.findViewById(R.id.btn_prev).performClick();
    player.findViewById(R.id.btn_prev).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Blue Window", text(player, R.id.tv_song_name));
  }

  @Test
  public void listComesBackAfterPlaying() {
    ActivityController<RingdroidSelectActivity> list =
        Robolectric.buildActivity(RingdroidSelectActivity.class, new Intent(mAll, RingdroidSelectActivity.class)).setup();
    // Action 0 on RingdroidSelectActivity's list opens the player too, as the next assert checks.
    SongActionsTest.action(list.get(), 1, 0);
    assertEquals(StreamStarterActivity.class.getName(),
        shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    list.pause().stop();
    // a restart requeries each managed cursor, and one that was closed fails
    for (Cursor managed : shadowOf(list.get()).getManagedCursors())
      assertTrue(managed.requery());
    // Back from the player, all five rows must still be listed.
    list.restart().start().resume();
    assertEquals(5, ((ListView) list.get().findViewById(R.id.lv_song)).getCount());
  }

  @Test
  public void missingFileGivesMessageAndNoPlayer() {
    // Only the file goes; its row stays, so Night Train is still at position 2 with nothing to
    // play.
    new File(LibraryTest.path(mAll, "Night Train")).delete();
    SongActionsTest.action(mAll, 2, 0);
    // Play stops at the file check: a toast and no started activity.
    assertEquals(mAll.getString(R.string.ERR_FILE_NOT_EXIST), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(mAll).getNextStartedActivity());
  }

  /** The colour in the top left corner of the image that the player shows, once it has one. */
  private static int artColor(StreamStarterActivity player) throws InterruptedException {
    ImageView art = (ImageView) player.findViewById(R.id.iv_album_art);
    // The image arrives after setup, so the test waits for a drawable before reading it.
    LibraryTest.await(() -> art.getDrawable() != null);
    // One corner pixel is enough, since the images are told apart by colour alone.
    return ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0);
  }

  @Test
  public void showsAlbumOrArtistImageAndLyrics() throws Exception {
    // Arguments are URL, title, artist, album and a page from WebStandIn.songPage; album First
    // Steps gives the blue image.
    StreamStarterActivity.startActivity(mAll, "http://example.org/b.mp3", "Golden Fields", "Ann Avery",
        "First Steps", WebStandIn.songPage("1"));
    StreamStarterActivity known = player(shadowOf(mAll).getNextStartedActivity());
    assertEquals(Color.BLUE, artColor(known));
    LibraryTest.await(() -> text(known, R.id.tv_lyrics).length() > 0);
    assertEquals("Golden fields at dawn\nwe walk the long way home", text(known, R.id.tv_lyrics).trim());

    // Same title and artist, but an album with no image of its own and an empty page, so another
    // image is shown.
    StreamStarterActivity.startActivity(mAll, "http://example.org/c.mp3", "Golden Fields", "Ann Avery",
        "Unknown Album", "");
    assertEquals(Color.rgb(255, 200, 0), artColor(player(shadowOf(mAll).getNextStartedActivity())));
  }

  @Test
  public void nextNeverShowsTheImageOfTheTrackBefore() throws Exception {
    // A sixth row, Quiet Field by an artist with no image, sharing River Road's file; in the list
    // it lands right after Night Train, as the asserts below show.
    ContentValues unknown = new ContentValues();
    unknown.put("_data", LibraryTest.path(mAll, "River Road"));
    unknown.put("title", "Quiet Field");
    unknown.put("artist", "Nobody Known");
    unknown.put("duration", 100000);
    mAll.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, unknown);
    SongsActivity all = LibraryTest.songs(new Intent());
    List<Runnable> background = new ArrayList<Runnable>();
    // AsyncTask work is only collected, not run, so the image lookup started for Night Train can
    // be finished after Next.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    SongActionsTest.action(all, 2, 0);
    StreamStarterActivity player = player(shadowOf(all).getNextStartedActivity());
    player.findViewById(R.id.btn_next).performClick();
    assertEquals("Quiet Field", text(player, R.id.tv_song_name));

    // the image of Night Train is looked up only now, after Next
    Thread tasks = new Thread(() -> background.forEach(Runnable::run));
    // The tasks run on a thread of their own, as an executor's worker would; join waits for all of
    // them and idling delivers their results on the main thread.
    tasks.start();
    tasks.join();
    shadowOf(Looper.getMainLooper()).idle();
    // The late Night Train result must be dropped and Quiet Field has no image, so the view stays
    // empty.
    assertNull(((ImageView) player.findViewById(R.id.iv_album_art)).getDrawable());
  }

  @Test
  public void streamsAndHomeReplaysWithoutRestart() {
    StreamStarterActivity.startActivity(mAll, "http://example.org/a.mp3", "Song A", "Artist A", "", "");
    StreamStarterActivity first = player(shadowOf(mAll).getNextStartedActivity());
    assertEquals("Song A", text(first, R.id.tv_song_name));
    assertPlaying("http://example.org/a.mp3");
    // Kept to check that reopening reuses this same MediaPlayer.
    MediaPlayer playing = StreamStarterActivity.sPlayer;

    HomeActivity home = HomeActivityTest.launch();
    home.findViewById(R.id.btn_player).performClick();
    // The home screen's player button reopens the current song, with the stream in the url extra.
    Intent again = shadowOf(home).getNextStartedActivity();
    assertEquals("http://example.org/a.mp3", again.getStringExtra("url"));
    StreamStarterActivity second = Robolectric.buildActivity(StreamStarterActivity.class, again).setup().get();
    assertEquals("Song A", text(second, R.id.tv_song_name));
    // The same object, still playing, means the stream was not restarted; the button offers pause
    // because playback is on.
    assertSame(playing, StreamStarterActivity.sPlayer);
    assertTrue(playing.isPlaying());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pause),
        ((TextView) second.findViewById(R.id.btn_play)).getText().toString());
  }
}
