package com.nordefen.ringmk;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordefen.ringmk.task.AlbumArtTask;
import com.nordefen.ringmk.task.LyricTask;
import com.nordefen.ringmk.utils.Util;

/**
 * The player. It plays a stream or a local file, shows its tags, the album or artist image and the
 * lyrics, and walks a list of media ids with next and previous. The MediaPlayer is kept across
 * screens, so playback goes on when the user leaves, and the last track is kept in the "playback"
 * preferences for the home screen's Player button.
 */
public class StreamStarterActivity extends Activity implements AlbumArtTask.Listener, LyricTask.Listener
{
	private static final String P_SONGURL 		= "url";
	private static final String P_LYRICURL 		= "lyricurl";
	private static final String P_ARTIST 		= "artist";
	private static final String P_ALBUM 		= "album";
	private static final String P_SONG 			= "song";
	private static final String P_RESUME 		= "resume";
	private static final String P_LIST 			= "list";
	private static final String P_POSITION 		= "position";

	/** The player and the address it was last given, shared by every player screen. */
	static MediaPlayer sPlayer;
	static String sPlayingUrl;

	private long[] mList;
	private int mPosition;
	private TextView mSong;
	private TextView mArtist;
	private TextView mAlbum;
	private TextView mLyrics;
	private ImageView mArt;
	private Button mPlay;
	private AlbumArtTask mArtTask;
	private LyricTask mLyricTask;

	/** Streams a track from its address. */
	public static void startActivity(Context ctx, String url, String song, String artist, String album, String lyricUrl)
	{
		ctx.startActivity(intent(ctx, url, song, artist, album, lyricUrl));
	}

	/** Shows the given track again; when resume is set and it is still playing, it is not restarted. */
	public static void startActivity(Context ctx, String url, String song, String artist, String album, String lyricUrl, boolean resume)
	{
		ctx.startActivity(intent(ctx, url, song, artist, album, lyricUrl).putExtra(P_RESUME, resume));
	}

	/** Plays a local file; next and previous walk the list of media ids from position. */
	public static void startActivity(Context ctx, String path, String song, String artist, String album, String lyricUrl, long[] list, int position)
	{
		ctx.startActivity(intent(ctx, path, song, artist, album, lyricUrl)
				.putExtra(P_LIST, list).putExtra(P_POSITION, position));
	}

	private static Intent intent(Context ctx, String url, String song, String artist, String album, String lyricUrl)
	{
		return new Intent(ctx, StreamStarterActivity.class).putExtra(P_SONGURL, url).putExtra(P_SONG, song)
				.putExtra(P_ARTIST, artist).putExtra(P_ALBUM, album).putExtra(P_LYRICURL, lyricUrl);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		mSong = (TextView) findViewById(R.id.tv_song_name);
		mArtist = (TextView) findViewById(R.id.tv_artist_name);
		mAlbum = (TextView) findViewById(R.id.tv_album_name);
		mLyrics = (TextView) findViewById(R.id.tv_lyrics);
		mArt = (ImageView) findViewById(R.id.iv_album_art);
		mPlay = (Button) findViewById(R.id.btn_play);
		Button prev = (Button) findViewById(R.id.btn_prev);
		Button next = (Button) findViewById(R.id.btn_next);

		Intent i = getIntent();
		mList = i.getLongArrayExtra(P_LIST);
		mPosition = i.getIntExtra(P_POSITION, -1);
		int listVisibility = mList != null && mList.length > 1 ? View.VISIBLE : View.GONE;
		prev.setVisibility(listVisibility);
		next.setVisibility(listVisibility);

		String url = i.getStringExtra(P_SONGURL);
		if (url == null || url.length() == 0)
		{
			mSong.setText(R.string.nothing_to_play);
			mPlay.setEnabled(false);
			return;
		}
		boolean resume = i.getBooleanExtra(P_RESUME, false) && url.equals(sPlayingUrl)
				&& sPlayer != null && sPlayer.isPlaying();
		play(url, i.getStringExtra(P_SONG), i.getStringExtra(P_ARTIST), i.getStringExtra(P_ALBUM),
				i.getStringExtra(P_LYRICURL), !resume);

		mPlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (sPlayer.isPlaying())
					sPlayer.pause();
				else
					sPlayer.start();
				showPlayState();
			}
		});
		prev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				step(-1);
			}
		});
		next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				step(1);
			}
		});
	}

	/** Shows the track and, when start is set, plays it from the beginning. */
	private void play(String url, String song, String artist, String album, String lyricUrl, boolean start)
	{
		mSong.setText(Util.convertGBK(song));
		mArtist.setText(Util.convertGBK(artist));
		mAlbum.setText(Util.convertGBK(album));
		mLyrics.setText("");
		mArt.setImageDrawable(null);

		if (start)
		{
			try
			{
				if (sPlayer == null)
					sPlayer = new MediaPlayer();
				sPlayer.reset();
				sPlayingUrl = null;
				sPlayer.setDataSource(url);
				sPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared(MediaPlayer mp)
					{
						mp.start();
						showPlayState();
					}
				});
				sPlayer.prepareAsync();
				sPlayingUrl = url;
			}
			catch (Exception ex)
			{
				Toast.makeText(this, R.string.ERR_PLAYBACK, Toast.LENGTH_LONG).show();
			}
			getSharedPreferences("playback", MODE_PRIVATE).edit().putString(P_SONGURL, url)
					.putString(P_LYRICURL, lyricUrl).putString(P_ARTIST, artist)
					.putString(P_ALBUM, album).putString(P_SONG, song).commit();
		}
		showPlayState();

		// The tasks of the track before are cancelled, so that its image and lyrics never show here.
		if (mArtTask != null)
			mArtTask.cancel(true);
		if (mLyricTask != null)
			mLyricTask.cancel(true);
		mArtTask = (AlbumArtTask) new AlbumArtTask(this, this).execute(artist == null ? "" : artist, album == null ? "" : album);
		mLyricTask = lyricUrl != null && lyricUrl.length() > 0 ? (LyricTask) new LyricTask(this).execute(lyricUrl) : null;
	}

	/** Plays the song delta places away in the list, looked up in the media library. */
	private void step(int delta)
	{
		int position = mPosition + delta;
		if (position < 0 || position >= mList.length)
			return;
		Cursor c = getContentResolver().query(
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mList[position]),
				new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}, null, null, null);
		if (c == null)
			return;
		try
		{
			if (!c.moveToFirst())
				return;
			mPosition = position;
			play(c.getString(0), c.getString(1), c.getString(2), c.getString(3), "", true);
		}
		finally
		{
			c.close();
		}
	}

	private void showPlayState()
	{
		mPlay.setText(sPlayer != null && sPlayer.isPlaying() ? R.string.pause : R.string.play);
	}

	public void AAT_OnBegin()
	{
	}

	public void AAT_OnReady(Bitmap albumArt)
	{
		mArt.setImageBitmap(albumArt);
	}

	public void AAT_OnFinished(boolean isException)
	{
	}

	public void LT_OnBegin()
	{
	}

	public void LT_OnReady(String lyrics)
	{
		mLyrics.setText(lyrics);
	}

	public void LT_OnEnd(boolean isException)
	{
	}
}
