/*
 * Checks that with an empty media library both the all-songs picker and the genre screen (category
 * code 43) show no rows. CategoryTask.bReady is cleared first, because static fields keep their
 * values from one test to the next.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.nordefen.ringmk.task.CategoryTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class EmptyLibraryTest {

  @Test
  public void emptyLibraryGivesEmptyLists() throws Exception {
    Host.installMediaLibrary(false);
    CategoryTask.bReady = false;
    SongsActivity all = LibraryTest.songs(new Intent());
    assertTrue(LibraryTest.rows((ListView) all.findViewById(R.id.lv_song), R.id.tv_song_name).isEmpty());
    CategoryActivity genres = Robolectric.buildActivity(CategoryActivity.class,
        new Intent().putExtra("bundle_category_code", 43)).setup().get();
    assertTrue(LibraryTest.rows((ListView) genres.findViewById(R.id.lv_category), R.id.row_title).isEmpty());
  }
}
