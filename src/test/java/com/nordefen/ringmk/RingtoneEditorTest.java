/*
 * Robolectric tests of the ringtone editor, RingdroidEditActivity, which cuts the frames between a
 * start and an end time out of an MP3 and saves them as a named ringtone. Each test opens the
 * editor on a file, fills start, end and name, presses Save and reads back the file written to the
 * Ringtones folder, or the toast when input is refused. Files are built with SilentMp3, whose
 * fixed frame size makes expected byte counts exact.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordefen.ringmk.editor.RingdroidEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.SilentMp3;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditorTest {
  private SongsActivity mAll;

  @Before
  public void seed() throws Exception {
    Host.installMediaLibrary(true);
    Host.installPlayer();
    mAll = LibraryTest.songs(new Intent());
  }

  /**
   * Start and end are typed in seconds; every test saves as Train Tone, so saved() is the one file
   * to look for.
   */
  private static RingdroidEditActivity editor(Intent intent, String start, String end) {
    RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
    ((EditText) editor.findViewById(R.id.et_start)).setText(start);
    ((EditText) editor.findViewById(R.id.et_end)).setText(end);
    ((EditText) editor.findViewById(R.id.et_name)).setText("Train Tone");
    return editor;
  }

  private static File saved() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Train Tone.mp3");
  }

  @Test
  public void savesTheChosenFramesAsRingtone() {
    // Action 4 of the song dialog on row 2, Night Train, opens the editor with the song's path as
    // intent data.
    SongActionsTest.action(mAll, 2, 4);
    Intent intent = shadowOf(mAll).getNextStartedActivity();
    assertTrue(intent.getData().getPath().endsWith("/Night Train.mp3"));
    RingdroidEditActivity editor = editor(intent, "10", "25");
    MediaPlayer[] preview = new MediaPlayer[1];
    // The listener must be set before Play, since it catches the preview MediaPlayer as it is
    // created.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = player);
    editor.findViewById(R.id.btn_play).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(preview[0].isPlaying());
    // Preview begins at the chosen start: 10 s is 10000 ms.
    assertEquals(10000, preview[0].getCurrentPosition());
    editor.findViewById(R.id.btn_save).performClick();

    // frames start every 1152/44100 s: those starting in [10, 25) are frames 383 to 957
    assertEquals(575L * SilentMp3.FRAME_BYTES, saved().length());
    // The tone is listed in category 47 as 0:15, matching 25 − 10 s and 575 frames of 1152/44100
    // s, about 15.02 s.
    SongsActivity mine = LibraryTest.songs(LibraryTest.category(47, 0, ""));
    ListView list = (ListView) mine.findViewById(R.id.lv_song);
    assertEquals(Arrays.asList("Train Tone"), LibraryTest.rows(list, R.id.tv_song_name));
    assertEquals(Arrays.asList("0:15"), LibraryTest.rows(list, R.id.tv_length));
  }

  @Test
  public void leavesOutTheXingFrame() throws Exception {
    File song = new File(mAll.getExternalFilesDir(null), "lame.mp3");
    byte[] xing = new byte[SilentMp3.FRAME_BYTES];
    // One frame-sized block with a frame header and the text Xing at byte 36, written ahead of the
    // silent audio.
    ByteBuffer.wrap(xing).putInt(0xFFFB9044).position(36).put("Xing".getBytes("US-ASCII")).putInt(1).putInt(40);
    FileOutputStream out = new FileOutputStream(song);
    out.write(xing);
    SilentMp3.write(out, 40 * SilentMp3.FRAME_SECONDS);
    out.close();

    RingdroidEditActivity editor = editor(new Intent().setData(Uri.parse(song.getPath())), "0", "1");
    assertEquals("1.0 s", ((TextView) editor.findViewById(R.id.tv_length)).getText().toString());
    editor.findViewById(R.id.btn_save).performClick();
    byte[] clip = Files.readAllBytes(saved().toPath());
    // frames start every 1152/44100 s: frames 0 to 38 start before 1 s
    assertEquals(39 * SilentMp3.FRAME_BYTES, clip.length);
    // ISO-8859-1 maps each byte to one character, so the string search looks at the raw bytes.
    assertFalse(new String(clip, "ISO-8859-1").contains("Xing"));
  }

  @Test
  public void refusesBadRangeAndFilesThatAreNotMp3() throws Exception {
    Intent song = new Intent().setData(Uri.parse(LibraryTest.path(mAll, "Night Train")));
    // An end before the start is refused.
    editor(song, "30", "20").findViewById(R.id.btn_save).performClick();
    assertEquals(mAll.getString(R.string.ERR_BAD_RANGE), ShadowToast.getTextOfLatestToast());
    // So is an end of 91 s on this song; neither refused save may write the file, as the next
    // assert checks.
    editor(song, "10", "91").findViewById(R.id.btn_save).performClick();
    assertEquals(mAll.getString(R.string.ERR_BAD_RANGE), ShadowToast.getTextOfLatestToast());
    assertFalse(saved().exists());

    File text = new File(mAll.getExternalFilesDir(null), "notes.mp3");
    FileOutputStream out = new FileOutputStream(text);
    out.write("not audio at all".getBytes("UTF-8"));
    out.close();
    // A .mp3 file holding plain text is refused as soon as the editor opens, with no Save pressed.
    editor(new Intent().setData(Uri.parse(text.getPath())), "0", "1");
    assertEquals(mAll.getString(R.string.ERR_NOT_MP3), ShadowToast.getTextOfLatestToast());
  }
}
