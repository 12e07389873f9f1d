package com.nordefen.ringmk;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * The tag editor started from a song's action dialog: the file is the intent's data and the media
 * row the "mediaID" extra; the current values come from that row.
 */
public class EditTag extends EditId3Activity
{
	@Override
	protected void readSong()
	{
		mFilePath = getIntent().getDataString();
		mUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				getIntent().getIntExtra("mediaID", -1));
		Cursor c = getContentResolver().query(mUri, new String[] {MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}, null, null, null);
		if (c == null)
			return;
		try
		{
			if (c.moveToFirst())
				showSong(c.getString(0), c.getString(1), c.getString(2));
		}
		finally
		{
			c.close();
		}
	}
}
