/*
 * Exercises downloads from an online listing, and a queue row whose fetch fails, with mounted
 * external storage and the web started through Host. The first test taps two list rows, picks the
 * download item in each dialog, then polls until both music files reach their expected sizes. The
 * second test inserts a DownloadQueue row directly. After a pause it checks that no file was
 * written and that the row's _data column is still null.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.nordefen.ringmk.data.DownloadQueue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.SilentMp3;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  /**
   * Downloads are looked for in the public Music directory of external storage.
   */
  private static File music(String name) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
  }

  @Test
  public void downloadsTwoTracksFromTheList() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Host.startWeb();
    ChartlistLastfmFreeMD list = OnlineTest.open(ChartlistLastfmFreeMD.class,
        new Intent().putExtra("u", "http://www.last.fm/music/+free-music-downloads/rock"));
    OnlineTest.titles(list, 3);
    // Rows 0 and 2 are tapped, and item 1 of each dialog starts that download, so the latest toast
    // names the second pick.
    for (int row : new int[] {0, 2}) {
      ((ListView) list.findViewById(R.id.popular)).performItemClick(null, row, row);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }
    assertEquals("Download started: Blue Window", ShadowToast.getTextOfLatestToast());
    File river = music("River Road-Ann Avery.mp3");
    File blue = music("Blue Window-Ben Brook.mp3");
    // 130 s and 75 s of frames 1152/44100 s long
    LibraryTest.await(() -> river.length() == 4977L * SilentMp3.FRAME_BYTES
        && blue.length() == 2872L * SilentMp3.FRAME_BYTES);
    // LibraryTest.await returns without failing when its ten seconds run out, so the sizes are
    // asserted again here. The frame counts round up: 130 × 44100 / 1152 ≈ 4976.6 gives 4977
    // frames, and 75 × 44100 / 1152 ≈ 2871.1 gives 2872.
    assertEquals(4977L * SilentMp3.FRAME_BYTES, river.length());
    assertEquals(2872L * SilentMp3.FRAME_BYTES, blue.length());
  }

  @Test
  public void failedFetchLeavesNoFile() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Host.startWeb();
    ContentValues values = new ContentValues();
    values.put("title", "Gone");
    values.put("uri", "http://freedownloads.last.fm/download/99/Gone.mp3");
    values.put("hint", "Gone-Nobody");
    Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(DownloadQueue.CONTENT_URI, values);
    assertNotNull(row);
    // Nothing signals the end of the failed fetch, so the test only waits half a second before
    // checking that no file and no _data value appeared.
    Thread.sleep(500);
    assertFalse(music("Gone-Nobody.mp3").exists());
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[] {"_data"}, null, null, null);
    c.moveToFirst();
    assertEquals(null, c.getString(0));
    c.close();
  }
}
