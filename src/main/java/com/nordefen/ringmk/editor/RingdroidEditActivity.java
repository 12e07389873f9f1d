/*
 * Reads the file's frames once with Mp3Frames and uses them both to check the chosen range against
 * the song's length and to write the cut. Preview plays the whole original file with a MediaPlayer
 * from the start point and stops it after the range's length through a Handler. When the file
 * holds no layer III frames a message is shown and the buttons get no listeners.
 */
package com.nordefen.ringmk.editor;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordefen.ringmk.R;
import com.nordefen.ringmk.utils.Ringtone;

import java.io.File;
import java.util.Locale;

/**
 * Cuts a ringtone out of an MP3 file, given as the intent's data. The user picks a start and an end
 * in seconds, can preview that part, and saves it into the Ringtones folder as a ringtone.
 */
public class RingdroidEditActivity extends Activity
{
	private File mFile;
	private Mp3Frames mFrames;
	private EditText mStart;
	private EditText mEnd;
	private EditText mName;
	private MediaPlayer mPlayer;
	private final Handler mHandler = new Handler();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_ring);

		mFile = new File(getIntent().getDataString());
		// Only the last extension is dropped, e.g. "song.live.mp3" gives "song.live".
		String name = mFile.getName().replaceFirst("\\.[^.]*$", "");
		((TextView) findViewById(R.id.tv_song_name)).setText(name);
		mStart = (EditText) findViewById(R.id.et_start);
		mEnd = (EditText) findViewById(R.id.et_end);
		mName = (EditText) findViewById(R.id.et_name);
		mName.setText(name + " ringtone");
		try
		{
			mFrames = Mp3Frames.read(mFile);
		}
		catch (Exception ex)
		{
			// A read error is handled like a file without frames.
			mFrames = null;
		}
		if (mFrames == null)
		{
			Toast.makeText(this, R.string.ERR_NOT_MP3, Toast.LENGTH_LONG).show();
			return;
		}
		((TextView) findViewById(R.id.tv_length)).setText(String.format(Locale.US, "%.1f s", mFrames.getLength()));
		mStart.setText("0");
		// The default end is 30 s, or the whole length when shorter, cut to whole seconds: 12.7 s
		// gives 12, 95.2 s gives 30.
		mEnd.setText(String.valueOf((int) Math.min(30, mFrames.getLength())));

		findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				preview();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
	}

	/** The chosen start and end in seconds, or null (with a message) when they do not fit. */
	private double[] range()
	{
		try
		{
			double start = Double.parseDouble(mStart.getText().toString());
			double end = Double.parseDouble(mEnd.getText().toString());
			// Accepted only when 0 <= start < end <= length; with a length of 12.7 s, start 5 and
			// end 13 is refused.
			if (start >= 0 && start < end && end <= mFrames.getLength())
				return new double[] {start, end};
		}
		catch (NumberFormatException ex)
		{
		}
		Toast.makeText(this, R.string.ERR_BAD_RANGE, Toast.LENGTH_LONG).show();
		return null;
	}

	void preview()
	{
		final double[] range = range();
		if (range == null)
			return;
		try
		{
			// Releases any earlier player and drops its pending stop, so the old stop callback
			// cannot cut the new preview short.
			stopPreview();
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(mFile.getPath());
			mPlayer.prepare();
			// seekTo takes milliseconds, so a start of 2.5 s becomes 2500.
			mPlayer.seekTo((int) (range[0] * 1000));
			mPlayer.start();
			// The stop runs after the range's length, e.g. 5 to 20 s gives 15000 ms.
			mHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					stopPreview();
				}
			}, (long) ((range[1] - range[0]) * 1000));
		}
		catch (Exception ex)
		{
			Toast.makeText(this, R.string.ERR_PLAYBACK, Toast.LENGTH_LONG).show();
		}
	}

	private void stopPreview()
	{
		mHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}

	void save()
	{
		double[] range = range();
		if (range == null)
			return;
		String title = mName.getText().toString().trim();
		// An empty name falls back to the source file's full name.
		if (title.length() == 0)
			title = mFile.getName();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		File out = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
		double length;
		try
		{
			dir.mkdirs();
			// Only frames starting at or after start and before end are written, so the returned
			// length is frame-aligned and can differ slightly from end minus start.
			length = mFrames.write(out, range[0], range[1]);
		}
		catch (Exception ex)
		{
			out.delete();
			Toast.makeText(this, R.string.ERR_SAVE, Toast.LENGTH_LONG).show();
			return;
		}
		ContentValues values = new ContentValues();
		// The written length in milliseconds, rounded, e.g. 14.98 s gives 14980.
		values.put(MediaStore.Audio.Media.DURATION, Math.round(length * 1000));
		// The uri returned by Ringtone.insertRingtone for the new file is then given the duration.
		getContentResolver().update(Ringtone.insertRingtone(getContentResolver(), out.getPath(), title), values, null, null);
		Toast.makeText(this, getString(R.string.INFO_RINGTONE_SAVED, title), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		// Stops and releases the preview and its pending stop so neither outlives the screen.
		stopPreview();
		super.onDestroy();
	}
}
