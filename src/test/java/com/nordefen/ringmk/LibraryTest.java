/*
 * Tests the library screens over a media library that Host.installMediaLibrary seeds before each
 * test. It covers the category list, the per-category screens filled by CategoryTask, song lists
 * with their lengths and sort menu, the ringtone filter and the route to the ID3 editor. Its
 * static helpers are shared with the other test classes: rows reads what a list adapter shows
 * after idling the main looper, await polls while idling, and songs builds the picker. Category
 * screens load in the background, so tests reach their rows through categories, which waits until
 * the list has an adapter.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordefen.ringmk.editor.RingdroidSelectActivity;
import com.nordefen.ringmk.task.CategoryTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

  @Before
  public void seed() throws Exception {
    // bReady is static and keeps its value between tests, so it is cleared before the library is
    // seeded again.
    CategoryTask.bReady = false;
    Host.installMediaLibrary(true);
  }

  /** The text of view textId in each row that the list shows. */
  static List<String> rows(ListView list, int textId) {
    // Pending main-thread work runs first, so the adapter reflects data posted by background
    // tasks.
    shadowOf(Looper.getMainLooper()).idle();
    ListAdapter adapter = list.getAdapter();
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Header and footer rows report a negative view type, and disabled rows are skipped too, so
      // only data rows are read. Each view is built afresh with no view to reuse.
      if (adapter.isEnabled(i) && adapter.getItemViewType(i) >= 0)
        texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
    }
    return texts;
  }

  /** The file of the seeded song with that title. */
  static String path(Context context, String title) {
    // Only the first row with that title is read, so seeded titles are expected to be unique.
    Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[] {"_data"}, "title=?", new String[] {title}, null);
    c.moveToFirst();
    String path = c.getString(0);
    c.close();
    return path;
  }

  static SongsActivity songs(Intent intent) {
    // A bare intent, such as new Intent() for all songs, is aimed at RingdroidSelectActivity.
    // Whatever class the intent names, the screen is built as RingdroidSelectActivity.
    if (intent.getComponent() == null)
      intent.setClass(RuntimeEnvironment.getApplication(), RingdroidSelectActivity.class);
    return Robolectric.buildActivity(RingdroidSelectActivity.class, intent).setup().get();
  }

  /**
   * Builds the extras a category row passes on: code picks the kind of list, while id and title
   * name the row. For example, category(47, 0, "") opens My Ringtones.
   */
  static Intent category(int code, int id, String title) {
    return new Intent().putExtra("bundle_category_code", code).putExtra("bundle_row_id", id)
        .putExtra("bundle_row_title", title);
  }

  private static Intent tap(Activity activity, int listId, int position) {
    ListView list = (ListView) activity.findViewById(listId);
    list.performItemClick(null, position, position);
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Lets background tasks and the main looper run until done holds, or ten seconds pass. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // 500 rounds of 20 ms make the ten-second limit. Each round idles the main looper so results
    // posted from background threads reach the views. When time runs out it returns without
    // failing, so callers assert afterwards.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs CategoryTask's background work to its end and lets the screen take the result. */
  private static CategoryActivity categories(int code) throws InterruptedException {
    CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class,
        new Intent().putExtra("bundle_category_code", code)).setup().get();
    // The list has no adapter until the task's result has been posted and the screen has set one,
    // so a non-null adapter marks the load as done.
    await(() -> ((ListView) screen.findViewById(R.id.lv_category)).getAdapter() != null);
    return screen;
  }

  @Test
  public void libraryRowsOpenTheirScreens() {
    LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    assertEquals(8, rows((ListView) library.findViewById(R.id.lv_library), R.id.row_title).size());
    // Code 46 is absent. Rows 0 (code 40) and 6 (code 47) open the song picker directly, the other
    // five a category screen, and row 7 opens the online free-download genres.
    int[] codes = {40, 41, 42, 43, 44, 45, 47};
    for (int position = 0; position < codes.length; position++) {
      Intent next = tap(library, R.id.lv_library, position);
      assertEquals(codes[position], next.getIntExtra("bundle_category_code", 0));
      assertEquals(position == 0 || position == 6 ? RingdroidSelectActivity.class.getName()
          : CategoryActivity.class.getName(), next.getComponent().getClassName());
    }
    assertEquals(ChartsLastfmFreeMD.class.getName(), tap(library, R.id.lv_library, 7).getComponent().getClassName());
  }

  @Test
  public void categoriesCountSongsAndOpenThem() throws Exception {
    // Code 41 lists artists with their song counts. Tapping row 1 passes that artist on, and the
    // song screen's title shows the path Library -> Artists -> name.
    CategoryActivity artists = categories(41);
    ListView list = (ListView) artists.findViewById(R.id.lv_category);
    assertEquals(Arrays.asList("Ann Avery", "Ben Brook"), rows(list, R.id.row_title));
    assertEquals(Arrays.asList("2", "3"), rows(list, R.id.children_number));
    Intent open = tap(artists, R.id.lv_category, 1);
    assertEquals("Ben Brook", open.getStringExtra("bundle_row_title"));

    SongsActivity songs = songs(open);
    assertEquals("Library -> Artists -> Ben Brook", songs.getTitle().toString());
    // Titles come sorted, with the CJK title after the Latin ones.
    assertEquals(Arrays.asList("Blue Window", "Night Train", "月亮代表我的心"),
        rows((ListView) songs.findViewById(R.id.lv_song), R.id.tv_song_name));

    // Code 44 lists folders by full path, so only the ending of the first one is checked, and its
    // first folder opens with its two songs.
    CategoryActivity folders = categories(44);
    List<String> dirs = rows((ListView) folders.findViewById(R.id.lv_category), R.id.row_title);
    assertTrue(dirs.get(0).endsWith("/Music/Avery"));
    assertEquals(Arrays.asList("2", "3"), rows((ListView) folders.findViewById(R.id.lv_category), R.id.children_number));
    SongsActivity folder = songs(tap(folders, R.id.lv_category, 0));
    assertEquals(2, rows((ListView) folder.findViewById(R.id.lv_song), R.id.tv_song_name).size());

    // Code 42 lists albums.
    assertEquals(Arrays.asList("City Lines", "First Steps"),
        rows((ListView) categories(42).findViewById(R.id.lv_category), R.id.row_title));
  }

  @Test
  public void genresAndPlaylistsCountMembersAndOpenThem() throws Exception {
    ContentValues gbk = new ContentValues();
    // The genre name is stored as its GBK bytes read back as ISO-8859-1, the form that
    // Util.convertGBK decodes. Two characters become four bytes, each from 0xA1 to 0xFE, so they
    // pass convertGBK's pair check and the list must show the decoded name.
    gbk.put("name", new String("流行".getBytes("GBK"), StandardCharsets.ISO_8859_1));
    RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, gbk);
    CategoryActivity genres = categories(43);
    ListView list = (ListView) genres.findViewById(R.id.lv_category);
    assertEquals(Arrays.asList("Folk", "流行"), rows(list, R.id.row_title));
    // The inserted genre has no members, so its count is 0, while Folk has 2.
    assertEquals(Arrays.asList("2", "0"), rows(list, R.id.children_number));

    CategoryActivity playlists = categories(45);
    assertEquals(Arrays.asList("3"), rows((ListView) playlists.findViewById(R.id.lv_category), R.id.children_number));
    SongsActivity members = songs(tap(playlists, R.id.lv_category, 0));
    assertEquals("Library -> Playlists -> Favourites", members.getTitle().toString());
    // Playlist members keep the playlist's own order, not the title order of the all-songs list.
    assertEquals(Arrays.asList("Night Train", "Morning Light", "Blue Window"),
        rows((ListView) members.findViewById(R.id.lv_song), R.id.tv_song_name));
  }

  @Test
  public void allSongsListsLengthsAndSorts() {
    SongsActivity all = songs(new Intent());
    ListView list = (ListView) all.findViewById(R.id.lv_song);
    assertEquals("Library -> All Songs", all.getTitle().toString());
    assertEquals(Arrays.asList("Blue Window", "Morning Light", "Night Train", "River Road", "月亮代表我的心"),
        rows(list, R.id.tv_song_name));
    // Durations show as minutes:seconds, so 75 s gives 1:15 and 130 s gives 2:10, the same lengths
    // DownloadTest expects for those titles.
    assertEquals(Arrays.asList("1:15", "1:35", "1:30", "2:10", "3:05"), rows(list, R.id.tv_length));

    // The options menu is driven by hand. After item 0 the first row shows the first artist, after
    // item 1 the first album, and on a genre's list item 0 is hidden.
    Menu menu = new RoboMenu(all);
    all.onCreateOptionsMenu(menu);
    all.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(0).isVisible());
    all.onOptionsItemSelected(menu.findItem(0));
    assertEquals("Ann Avery", rows(list, R.id.tv_artist_name).get(0));
    all.onOptionsItemSelected(menu.findItem(1));
    assertEquals("City Lines", rows(list, R.id.tv_album_name).get(0));

    SongsActivity genre = songs(category(43, 1, "Folk"));
    Menu other = new RoboMenu(genre);
    genre.onCreateOptionsMenu(other);
    genre.onPrepareOptionsMenu(other);
    assertFalse(other.findItem(0).isVisible());
  }

  @Test
  public void accentedNamesStayAsTheyAre() throws Exception {
    ContentValues song = new ContentValues();
    // Under convertGBK's check, ñ (0xF1) falls inside 0xA1–0xFE, but the next character, a, is
    // below 0x80, so the name is left unchanged. ö (0xF6) followed by r goes the same way.
    song.put("_data", "/sdcard/Music/Mañana Sol.mp3");
    song.put("title", "Mañana Sol");
    song.put("artist", "Björk");
    song.put("duration", 200000);
    RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    assertEquals(Arrays.asList("Ann Avery", "Ben Brook", "Björk"),
        rows((ListView) categories(41).findViewById(R.id.lv_category), R.id.row_title));
    List<String> titles = rows((ListView) songs(new Intent()).findViewById(R.id.lv_song), R.id.tv_song_name);
    assertTrue(titles.contains("Mañana Sol"));
    assertTrue(titles.contains("月亮代表我的心"));
  }

  @Test
  public void myRingtonesListsOnlyRingtones() {
    SongsActivity mine = songs(category(47, 0, ""));
    ListView list = (ListView) mine.findViewById(R.id.lv_song);
    assertEquals("Library -> My Ringtones", mine.getTitle().toString());
    assertTrue(rows(list, R.id.tv_song_name).isEmpty());
    // The file does not need to exist. insertRingtone only looks up a media row by path, and
    // finding none it inserts a new row flagged as a ringtone and titled Short Tone.
    String path = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/none.mp3";
    com.nordefen.ringmk.utils.Ringtone.insertRingtone(mine.getContentResolver(), path, "Short Tone");
    assertEquals(Arrays.asList("Short Tone"), rows(list, R.id.tv_song_name));
  }

  @Test
  public void homeButtonsListAllSongsAndId3OpensEditor() {
    HomeActivity home = HomeActivityTest.launch();
    home.findViewById(R.id.btn_makering).performClick();
    SongsActivity pick = songs(shadowOf(home).getNextStartedActivity());
    // The make-ringtone button's intent lists all five seeded songs.
    assertEquals(5, rows((ListView) pick.findViewById(R.id.lv_song), R.id.tv_song_name).size());

    home.findViewById(R.id.btn_id3).performClick();
    Intent id3 = shadowOf(home).getNextStartedActivity();
    // Built as SongsActivity rather than through songs, which would always build the picker. With
    // the bundle_edit_id3 extra, a tap opens EditId3Activity with the song's title.
    SongsActivity tags = Robolectric.buildActivity(SongsActivity.class, id3).setup().get();
    assertEquals("Edit ID3 tags", tags.getTitle().toString());
    Intent editor = tap(tags, R.id.lv_song, 0);
    assertEquals(EditId3Activity.class.getName(), editor.getComponent().getClassName());
    assertEquals("Blue Window", editor.getStringExtra("title"));
  }
}
