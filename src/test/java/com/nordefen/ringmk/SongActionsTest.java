/*
 * Robolectric tests of the song action dialog on the all-songs list: delete, set as ringtone,
 * notification or alarm, and share. Each test taps a row through action(), which picks a dialog
 * item, then works the next dialog by its buttons or items. Results are read back from files, the
 * default tone settings, the library through the content resolver and the intents the screen
 * starts. Other test classes call action() with these items: 0 play, 1 delete, 2 set as, 3 share,
 * 4 ringtone editor, 5 tag editor.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
  private SongsActivity mAll;
  private ListView mList;

  @Before
  public void openAllSongs() throws Exception {
    Host.installMediaLibrary(true);
    mAll = LibraryTest.songs(new Intent());
    mList = (ListView) mAll.findViewById(R.id.lv_song);
  }

  /** Taps the song at position and picks an action of the song action dialog. */
  static AlertDialog action(SongsActivity songs, int position, int action) {
    ListView list = (ListView) songs.findViewById(R.id.lv_song);
    // A null view still fires the item listener; the position is passed as the id too.
    list.performItemClick(null, position, position);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    shadowOf(Looper.getMainLooper()).idle();
    // Returns the newest dialog, which after delete or set as is the one the action opened.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void deleteAsksForTheTappedSongThenRemovesFileAndRow() {
    File file = new File(LibraryTest.path(mAll, "Blue Window"));
    // Asking about Morning Light and cancelling first shows that the next question names the row
    // tapped now.
    AlertDialog first = action(mAll, 1, 1);
    assertTrue(question(first).startsWith("Morning Light"));
    press(first, DialogInterface.BUTTON_NEGATIVE);
    AlertDialog ask = action(mAll, 0, 1);
    assertTrue(question(ask).startsWith("Blue Window"));
    press(ask, DialogInterface.BUTTON_POSITIVE);
    // Confirming removes both the file and the row; the other four stay in order.
    assertFalse(file.exists());
    assertEquals(Arrays.asList("Morning Light", "Night Train", "River Road", "月亮代表我的心"),
        LibraryTest.rows(mList, R.id.tv_song_name));
  }

  private static String question(AlertDialog ask) {
    // The question sits in a custom title view, under R.id.Title.
    return ((TextView) shadowOf(ask).getCustomTitleView().findViewById(R.id.Title)).getText().toString();
  }

  @Test
  public void setAsNotificationMakesDefaultAndListsUnderMyRingtones() {
    AlertDialog picker = action(mAll, 1, 2);
    // Item 1 of the set-as picker is notification; 0 is ringtone and 2 alarm, as the next test
    // shows.
    shadowOf(picker).clickOnItem(1);
    press(picker, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Morning Light set ok", ShadowToast.getTextOfLatestToast());
    Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(mAll, RingtoneManager.TYPE_NOTIFICATION);
    assertEquals("Morning Light", title(chosen));

    // The tone appears in category 47 while all songs still has five rows, so the song is listed
    // in both.
    SongsActivity mine = LibraryTest.songs(LibraryTest.category(47, 0, ""));
    assertEquals(Arrays.asList("Morning Light"),
        LibraryTest.rows((ListView) mine.findViewById(R.id.lv_song), R.id.tv_song_name));
    assertEquals(5, LibraryTest.rows(mList, R.id.tv_song_name).size());
  }

  @Test
  public void setAsAlarmAndAsRingtone() {
    AlertDialog picker = action(mAll, 2, 2);
    shadowOf(picker).clickOnItem(2);
    press(picker, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Night Train", title(RingtoneManager.getActualDefaultRingtoneUri(mAll, RingtoneManager.TYPE_ALARM)));

    // Same picker, item 0 this time, sets the phone ringtone.
    shadowOf(picker).clickOnItem(0);
    press(picker, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Night Train", title(RingtoneManager.getActualDefaultRingtoneUri(mAll, RingtoneManager.TYPE_RINGTONE)));
  }

  private String title(Uri uri) {
    assertNotNull(uri);
    Cursor c = mAll.getContentResolver().query(uri, new String[] {"title"}, null, null, null);
    c.moveToFirst();
    String title = c.getString(0);
    c.close();
    return title;
  }

  @Test
  public void shareSendsContentUri() {
    action(mAll, 3, 3);
    Intent chooser = shadowOf(mAll).getNextStartedActivity();
    // The screen starts a chooser; the send intent it wraps is under EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    // The stream's id is the media row id: appended to the audio table URI it finds River Road,
    // row 3.
    assertEquals("River Road", title(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        ContentUris.parseId(stream))));
  }
}
