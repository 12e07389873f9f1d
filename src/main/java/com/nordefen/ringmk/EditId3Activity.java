package com.nordefen.ringmk;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Edits the title, artist and album of one song. Save writes them into the file's ID3 tag and into
 * the song's media library row. Started with the extras filename, title, artist, album and uri.
 */
public class EditId3Activity extends Activity
{
	protected String mFilePath;
	protected Uri mUri;
	EditText mTitle;
	EditText mArtist;
	EditText mAlbum;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_id3);
		setTitle(R.string.editId3);

		mTitle = (EditText) findViewById(R.id.et_title);
		mArtist = (EditText) findViewById(R.id.et_artist);
		mAlbum = (EditText) findViewById(R.id.et_album);
		readSong();

		Button btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
	}

	/** Takes the file, the row and the current values from the extras. */
	protected void readSong()
	{
		Bundle extras = getIntent().getExtras();
		mFilePath = extras.getString("filename");
		mUri = Uri.parse(extras.getString("uri"));
		showSong(extras.getString("title"), extras.getString("artist"), extras.getString("album"));
	}

	protected void showSong(String title, String artist, String album)
	{
		mTitle.setText(title);
		mArtist.setText(artist);
		mAlbum.setText(album);
	}

	void save()
	{
		String title = mTitle.getText().toString().trim();
		String artist = mArtist.getText().toString().trim();
		String album = mAlbum.getText().toString().trim();
		// Untitled songs are hidden from every list, so an empty title is refused.
		if (title.length() == 0)
		{
			Toast.makeText(this, R.string.ERR_EMPTY_TITLE, Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			Mp3File mp3 = new Mp3File(mFilePath);
			ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
			tag.setTitle(title);
			tag.setArtist(artist);
			tag.setAlbum(album);
			mp3.setId3v2Tag(tag);
			File file = new File(mFilePath);
			File saved = new File(file.getPath() + ".tmp");
			mp3.save(saved.getPath());
			if (!saved.renameTo(file))
				throw new java.io.IOException("cannot replace " + file);
		}
		catch (Exception ex)
		{
			Toast.makeText(this, R.string.ERR_TAG_WRITE, Toast.LENGTH_LONG).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		getContentResolver().update(mUri, values, null, null);
		Toast.makeText(this, R.string.INFO_TAG_SAVED, Toast.LENGTH_SHORT).show();
		finish();
	}
}
