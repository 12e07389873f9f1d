/*
 * Robolectric tests of the two tag editors, EditId3Activity and its subclass EditTag, which write
 * title, artist and album into a song's ID3v2 tag and update the library row. Each test opens an
 * editor from an intent the song list starts, changes fields through edit(), then reads the tag
 * back with mp3agic and the rows back from the all-songs list built in seed. One test uses an
 * extra that makes a tap open the editor directly; the others go through the song action dialog.
 */
package com.nordefen.ringmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.nordefen.ringmk.editor.RingdroidEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.SilentMp3;

@RunWith(RobolectricTestRunner.class)
public class TagEditTest {
  private SongsActivity mAll;

  @Before
  public void seed() throws Exception {
    Host.installMediaLibrary(true);
    mAll = LibraryTest.songs(new Intent());
  }

  /**
   * A null argument leaves that field as the editor filled it; Save is pressed in every case.
   */
  private static <T extends EditId3Activity> T edit(Class<T> screen, Intent intent, String title, String artist, String album) {
    T editor = Robolectric.buildActivity(screen, intent).setup().get();
    if (title != null)
      ((EditText) editor.findViewById(R.id.et_title)).setText(title);
    if (artist != null)
      ((EditText) editor.findViewById(R.id.et_artist)).setText(artist);
    if (album != null)
      ((EditText) editor.findViewById(R.id.et_album)).setText(album);
    editor.findViewById(R.id.btn_save).performClick();
    return editor;
  }

  private static ID3v2 tag(String path) throws Exception {
    return new Mp3File(path).getId3v2Tag();
  }

  @Test
  public void id3ModeEditsTitleAndArtist() throws Exception {
    // With bundle_edit_id3 set, a tap on a row opens the editor straight away, with the song's
    // path in the filename extra.
    SongsActivity tags = Robolectric.buildActivity(SongsActivity.class,
        new Intent().putExtra("bundle_edit_id3", true)).setup().get();
    ((ListView) tags.findViewById(R.id.lv_song)).performItemClick(null, 0, 0);
    Intent intent = shadowOf(tags).getNextStartedActivity();
    EditId3Activity editor = edit(EditId3Activity.class, intent, "Blue Door", "Cara Cole", null);
    // A successful save closes the screen.
    assertTrue(editor.isFinishing());
    ID3v2 tag = tag(intent.getStringExtra("filename"));
    assertEquals("Blue Door", tag.getTitle());
    assertEquals("Cara Cole", tag.getArtist());
    // Album was left alone, yet the saved tag carries it, so the loaded value is written too.
    assertEquals("City Lines", tag.getAlbum());
    // mAll was built before the edit and still shows the new title and artist in row 0, so the
    // list follows the library change.
    ListView list = (ListView) mAll.findViewById(R.id.lv_song);
    assertEquals("Blue Door", LibraryTest.rows(list, R.id.tv_song_name).get(0));
    assertEquals("Cara Cole", LibraryTest.rows(list, R.id.tv_artist_name).get(0));
  }

  @Test
  public void editTagActionChangesAlbum() throws Exception {
    SongActionsTest.action(mAll, 1, 5);
    Intent intent = shadowOf(mAll).getNextStartedActivity();
    EditTag editor = Robolectric.buildActivity(EditTag.class, intent).setup().get();
    // This first editor only checks that fields start with the song's values; edit() opens a
    // second one on the same intent.
    assertEquals("Morning Light", ((EditText) editor.findViewById(R.id.et_title)).getText().toString());
    edit(EditTag.class, intent, null, null, "Second Steps");
    assertEquals("Second Steps", tag(intent.getData().getPath()).getAlbum());
    // Only row 1, Morning Light, has a new album; the others keep theirs.
    assertEquals(Arrays.asList("City Lines", "Second Steps", "City Lines", "First Steps", "City Lines"),
        LibraryTest.rows((ListView) mAll.findViewById(R.id.lv_song), R.id.tv_album_name));
  }

  @Test
  public void emptyTitleIsRefused() throws Exception {
    SongActionsTest.action(mAll, 0, 5);
    Intent intent = shadowOf(mAll).getNextStartedActivity();
    // A title of one space counts as empty: the screen stays open, shows the error and writes no
    // tag, since the file still has none.
    EditTag editor = edit(EditTag.class, intent, " ", "Someone", null);
    assertFalse(editor.isFinishing());
    assertEquals(editor.getString(R.string.ERR_EMPTY_TITLE), ShadowToast.getTextOfLatestToast());
    assertFalse(new Mp3File(intent.getData().getPath()).hasId3v2Tag());
  }

  @Test
  public void editorsOpenAFileWhoseNameHoldsAHash() throws Exception {
    // In a URI, '#' starts the fragment, so a name holding one checks that both editors reach the
    // whole path.
    File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Own/Delta #4.mp3");
    song.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(song);
    SilentMp3.write(out, 66);
    out.close();
    ContentValues row = new ContentValues();
    row.put("_data", song.getPath());
    row.put("title", "Delta #4");
    row.put("artist", "Dee Dale");
    row.put("duration", 66000);
    mAll.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    SongsActivity all = LibraryTest.songs(new Intent());

    // Delta #4 is row 1 of the new list, after Blue Window; action 4 opens the ringtone editor,
    // which must read the full 66 s.
    SongActionsTest.action(all, 1, 4);
    RingdroidEditActivity ringtone = Robolectric.buildActivity(RingdroidEditActivity.class,
        shadowOf(all).getNextStartedActivity()).setup().get();
    assertEquals("66.0 s", ((TextView) ringtone.findViewById(R.id.tv_length)).getText().toString());

    SongActionsTest.action(all, 1, 5);
    EditTag editor = edit(EditTag.class, shadowOf(all).getNextStartedActivity(), null, null, "Deltas");
    assertTrue(editor.isFinishing());
    assertEquals("Deltas", tag(song.getPath()).getAlbum());
  }
}
