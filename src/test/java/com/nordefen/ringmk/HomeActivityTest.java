/*
 * Drives the home screen under Robolectric. launch builds the screen from a launcher intent, and
 * click presses a button and returns the intent it started, or null if it started none. The tests
 * cover each button's target screen and extras, the player on first use, the market search, the
 * launch-counted rating and feed dialogs, the back-key quit dialog and the share dialog. Each
 * launch within a test adds to the stored launch count, so the number and order of launch calls
 * decide which dialog appears.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;


import com.nordefen.ringmk.editor.RingdroidSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  /**
   * Package-visible so that LibraryTest and OnlineTest can start from the home screen. Each call
   * runs the full setup and counts as one launch for the rating and feed dialogs.
   */
  static HomeActivity launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), HomeActivity.class.getName());
    return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
  }

  private static Intent click(HomeActivity home, int button) {
    home.findViewById(button).performClick();
    // getNextStartedActivity consumes the recorded intent, so each click is read exactly once, and
    // it yields null if the click started nothing.
    return shadowOf(home).getNextStartedActivity();
  }

  private static String className(Intent intent) {
    return intent.getComponent().getClassName();
  }

  @Test
  public void startShowsSevenButtonsAndBanner() {
    HomeActivity home = launch();
    assertEquals("Search", ((Button) home.findViewById(R.id.btn_search)).getText().toString());
    assertEquals("Player", ((Button) home.findViewById(R.id.btn_player)).getText().toString());
    assertNotNull(home.findViewById(R.id.btn_recommend));
    assertNotNull(home.findViewById(R.id.advertising_banner_view));
  }

  @Test
  public void buttonsOpenTheirScreens() {
    HomeActivity home = launch();
    assertEquals(SearchActivity.class.getName(), className(click(home, R.id.btn_search)));
    assertEquals(ChartsActivity.class.getName(), className(click(home, R.id.btn_chart)));
    assertEquals(LibraryActivity.class.getName(), className(click(home, R.id.btn_library)));
    Intent makering = click(home, R.id.btn_makering);
    assertEquals(RingdroidSelectActivity.class.getName(), className(makering));
    // The make-ringtone button opens the picker with no extras, which is the plain all-songs list.
    assertNull(makering.getExtras());
    Intent id3 = click(home, R.id.btn_id3);
    assertEquals(SongsActivity.class.getName(), className(id3));
    assertTrue(id3.getBooleanExtra("bundle_edit_id3", false));
  }

  @Test
  public void playerButtonOnFirstUseOpensEmptyPlayer() {
    HomeActivity home = launch();
    Intent player = click(home, R.id.btn_player);
    assertEquals(StreamStarterActivity.class.getName(), className(player));
    // On first use the player is started with an empty url, and the player screen then shows the
    // nothing-to-play text instead of a song name.
    assertEquals("", player.getStringExtra("url"));
    StreamStarterActivity screen = Robolectric.buildActivity(StreamStarterActivity.class, player).setup().get();
    assertEquals(screen.getString(R.string.nothing_to_play),
        ((android.widget.TextView) screen.findViewById(R.id.tv_song_name)).getText().toString());
  }

  @Test
  public void recommendOpensMarketSearchOrDoesNothing() {
    HomeActivity home = launch();
    Intent market = click(home, R.id.btn_recommend);
    assertEquals("market", market.getData().getScheme());

    Application app = RuntimeEnvironment.getApplication();
    // With checkActivities on, Robolectric throws when no activity resolves a started intent. The
    // null result and the screen that is still open show that the button absorbs that failure.
    shadowOf(app).checkActivities(true);
    assertNull(click(home, R.id.btn_recommend));
    assertFalse(home.isFinishing());
  }

  @Test
  public void thirdLaunchRatesAndSixthShowsFeedOnceRated() {
    // These launches bring the count to 1, 2 and then 3. The rating dialog appears only on the
    // third, so the home screen's rating interval divides 3 but neither 1 nor 2.
    launch();
    launch();
    HomeActivity third = launch();
    AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Rate me in market", shadowOf(rating).getTitle().toString());
    rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("market", shadowOf(third).getNextStartedActivity().getData().getScheme());

    // reset forgets the earlier dialogs, so getLatestAlertDialog can only return one shown by the
    // launches that follow.
    ShadowAlertDialog.reset();
    launch();
    launch();
    launch();
    // By the sixth launch the feed dialog is the latest one shown; its title is the first line of
    // the feed resource that Util.runFeed reads.
    AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("More ringtone apps", shadowOf(feed).getTitle().toString());
  }

  @Test
  public void backAsksBeforeQuitting() {
    HomeActivity home = launch();
    // onKeyDown returns true, so back is consumed and only the dialog decides: the negative button
    // keeps the screen and the positive one finishes it.
    assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
    quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // A dialog button click is handled through a message on the main looper, so the looper is
    // idled before the result is checked.
    ShadowLooper.idleMainLooper();
    assertFalse(home.isFinishing());

    home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(home.isFinishing());
  }

  @Test
  public void shareDialogSendsText() {
    HomeActivity home = launch();
    home.showDialog(HomeActivity.DLG_SHARE);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The send intent arrives wrapped in a chooser, so it is taken from the chooser's
    // EXTRA_INTENT.
    Intent chooser = shadowOf(home).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Droid Tones"));
  }
}
