/*
 * Shows a list of audio tracks from the device media store and offers actions on a tapped track.
 * The list is chosen by a category code and a row id or title passed as intent extras. onResume
 * reads the extras and calls displayList, which builds the query for that category, sets the
 * breadcrumb title, binds the cursor to a SimpleCursorAdapter and caches the track ids for
 * playback. A tap stores the row's id, path and tags in fields, which the action, delete and
 * ring-picker dialogs built by onCreateDialog read later. In ID3-edit mode a tap opens
 * EditId3Activity instead, and the options menu changes the sort key and runs displayList again.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nordefen.ringmk.editor.RingdroidEditActivity;
import com.nordefen.ringmk.utils.Ringtone;
import com.nordefen.ringmk.utils.Util;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class SongsActivity extends Activity implements AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog;
	 * DIALOG_ACTION is declared further down with value 1.
	 */
	private static final int DIALOG_DELETE_YESNO=2;
	private static final int MENU_STANDARD = 1;
	private static final int DIALOG_RING_PICKER = 3;
	private static final int DIALOG_EDIT = 4;
	/**
	 * Index of the last choice in the ring-type list; it persists across showings of the ring
	 * picker and is mapped to a RingtoneManager type when OK is pressed.
	 */
	private int ring_button_type;
	/**
	 * Shared zero-length result that getSongListForCursor returns when the query gave no cursor.
	 */
	private static final long[] mEmptyList = new long[0];
	SimpleCursorAdapter mSongListAdapter;
	ListView mSongListView;
	/**
	 * Media ids of the listed rows in cursor order, handed to the player together with the tapped
	 * position.
	 */
	private long[] mSongList = new long[0];
	String mArtistName;
	String mAlbumName;
	String mSongName;
	String mOldGenreName;
	int mNewGenrePos;
	String mFilePath;
	boolean mEditId3;

	/**
	 * Row id from the extras; used as the genre or playlist id in the member URIs for codes 43 and
	 * 45.
	 */
	int mID;
	/**
	 * Media id of the tapped row; every dialog action looks the track up again by this id rather
	 * than reusing the list cursor.
	 */
	int mSelectedItem;
	String mRowTitle;
	/**
	 * Last part of the breadcrumb title for codes 41 to 45.
	 */
	String mPlayPath;
	private StringBuilder mBreadcrumb;	
	int mCategoryCode;
	/**
	 * Sort column passed to the media queries; reset to TITLE_KEY on every resume and changed by
	 * the options menu.
	 */
	String mSortOrder;
	/**
	 * These values double as the menu item ids added in onCreateOptionsMenu.
	 */
	private static final int SORT_ARTIST = 0;
	private static final int SORT_ALBUM = 1;
	private static final int SORT_TITLE = 2;

	private static final int DIALOG_ACTION = 1;	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.songs);
		AdsView.createAdWhirl(this);

		setTitle(getString(R.string.title_library));

		mSongListView = (ListView) findViewById(R.id.lv_song);
		mSongListView.setOnItemClickListener(this);
		
		
		// Projection for queries on the audio media table; it holds every column the adapter binds
		// and onItemClick reads.
		mCursorCols = new String [] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.TITLE_KEY,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID,				
				MediaStore.Audio.Media.DURATION
		};
		// Projection for playlist member queries; in the media store a member row's _ID is the
		// membership entry, and the track's own id is held in AUDIO_ID.
		mCursorCols2 = new String [] {
				MediaStore.Audio.Playlists.Members._ID,
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Playlists.Members.TITLE,
				MediaStore.Audio.Playlists.Members.TITLE_KEY,
				MediaStore.Audio.Playlists.Members.DATA,
				MediaStore.Audio.Playlists.Members.ALBUM,
				MediaStore.Audio.Playlists.Members.ARTIST,
				MediaStore.Audio.Playlists.Members.ARTIST_ID,				
				MediaStore.Audio.Playlists.Members.DURATION
		};		
	}

	private String[] mCursorCols;
	private String[] mCursorCols2;
	
	protected void onResume() {
		super.onResume();
		
		// Without extras nothing is queried, and the list keeps whatever adapter it already had.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// with this, we'll be able to handle all of the media categories
			mCategoryCode = extras.getInt("bundle_category_code", 40);
			// The category defaults to 40, all songs, when missing; the row id then defaults to 0
			// and the title to null.
			mID = extras.getInt("bundle_row_id");
			mRowTitle = extras.getString("bundle_row_title");
			mEditId3 = extras.getBoolean("bundle_edit_id3", false);
			// Set before displayList, so a sort picked from the menu lasts only until the next
			// resume.
			mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
			displayList();
		}
		
	}

    @SuppressWarnings("deprecation")
	void displayList() {
		Cursor cursor = null;
		// display all songs
		if(mCategoryCode == 40)
		{
			// Keeps only music rows with a non-empty title that run over 60000 ms, so tracks of
			// one minute or less are left out; the artist, album and folder branches repeat these
			// conditions.
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
			where.append(" AND " + MediaStore.Audio.Media.DURATION + ">" + 60000);
			
		   cursor = managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					mCursorCols, where.toString(),
					null,
					mSortOrder);
		   mBreadcrumb = new StringBuilder(" -> All Songs");
		   mPlayPath = "All Songs";
		}
		
		// display songs of a selected artist
		if(mCategoryCode == 41)
		{
			// sqlEscapeString quotes and escapes the artist name before it is inlined into the
			// selection, so a name containing an apostrophe stays part of the value.
			String artist = " AND " + MediaStore.Audio.Media.ARTIST + "=" + DatabaseUtils.sqlEscapeString(mRowTitle);
			
		   cursor = managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					mCursorCols, MediaStore.Audio.Media.TITLE + " != '' AND "
							+ MediaStore.Audio.Media.IS_MUSIC
							+ "=1" + artist + " AND " +
							MediaStore.Audio.Media.DURATION + ">" + 60000,
							null,
							mSortOrder);
		   mBreadcrumb = new StringBuilder(" -> Artists");
		   mPlayPath = mRowTitle;
		}
		
		// display songs of a selected album
		if(mCategoryCode == 42)
		{
			// Same filter as the artist branch, matched against the album column instead.
			String album = " AND " + MediaStore.Audio.Media.ALBUM + "=" + DatabaseUtils.sqlEscapeString(mRowTitle);
			
		   cursor = managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					mCursorCols, MediaStore.Audio.Media.TITLE + " != '' AND "
							+ MediaStore.Audio.Media.IS_MUSIC
							+ "=1" + album + " AND " +
							MediaStore.Audio.Media.DURATION + ">" + 60000,
							null,
							mSortOrder);
		   mBreadcrumb = new StringBuilder(" -> Albums");
		   mPlayPath = mRowTitle;
		}
		
		// display songs of a selected genre
		if(mCategoryCode == 43)
		{
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.DURATION + ">" + 60000);
			
		   // The genre member URI is built from mID, and a null sort order is passed, so
		   // mSortOrder does not affect this list.
		   cursor = managedQuery(
			        MediaStore.Audio.Genres.Members.getContentUri("external", mID),
					mCursorCols,
					where.toString(),
					null,
					null);
		   mBreadcrumb = new StringBuilder(" -> Genres");
		   mPlayPath = mRowTitle;
		}		
		
		// display folder contents
		if(mCategoryCode == 44)
		{
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
			where.append(" AND " + MediaStore.Audio.Media.DATA + " like ? ");

			where.append(" AND " + MediaStore.Audio.Media.DURATION + ">" + 60000);
			
		   // The pattern wraps the row title in wildcards: a title of Music/rock becomes
		   // %Music/rock%, which matches any path that contains that text anywhere.
		   cursor = managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					mCursorCols, where.toString(),
					new String[] {"%" + mRowTitle + "%" },
					mSortOrder);
		   mBreadcrumb = new StringBuilder(" -> Folders");
		   mPlayPath = mRowTitle;
		}		

		// display songs in a playlist
		if(mCategoryCode == 45)
		{
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Playlists.Members.DURATION + ">" + 60000);
			
		   // Uses the playlist projection with no sort order, so rows come in the provider's
		   // default order and the menu sort has no effect.
		   cursor = managedQuery(
			        MediaStore.Audio.Playlists.Members.getContentUri("external", mID),
					mCursorCols2,
					where.toString(),
					null,
					null);
		   mBreadcrumb = new StringBuilder(" -> Playlists");
		   mPlayPath = mRowTitle;
		}

		// display my ringtones, which may be shorter than a minute
		if(mCategoryCode == 47)
		{
		   // Only the ringtone flag and a non-empty title are checked here; there is no IS_MUSIC
		   // or duration condition.
		   cursor = managedQuery(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					mCursorCols, MediaStore.Audio.Media.TITLE + " != '' AND "
							+ MediaStore.Audio.Media.IS_RINGTONE + "=1",
					null,
					mSortOrder);
		   mBreadcrumb = new StringBuilder(" -> My Ringtones");
		}
		
		// mBreadcrumb is only assigned by the branches above, so the category code must be one of
		// 40 to 45 or 47 at this point. All Songs and My Ringtones have no row title.
		if(mCategoryCode != 40 && mCategoryCode != 47)
			mBreadcrumb.append(" -> " + Util.convertGBK(mPlayPath));
		// In ID3-edit mode the breadcrumb is built but only a fixed title is shown.
		if(mEditId3)
		{
			setTitle(R.string.editId3);
		}
		else
		{
			// Example: for code 41 with row title X, the title becomes the library title followed
			// by " -> Artists -> " and X after Util.convertGBK.
			mBreadcrumb.insert(0, getString(R.string.title_library));	
			setTitle(mBreadcrumb.toString());
		}
		// from and to are matched by index, so title, artist, album and duration fill the four row
		// text views in that order.
		String[] from = new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION};
		int[] to = new int[] {R.id.tv_song_name, R.id.tv_artist_name, R.id.tv_album_name, R.id.tv_length};
		
		// The previous list's cursor is released, so a restart requeries only the one shown.
		if(mSongListAdapter != null && mSongListAdapter.getCursor() != null)
		{
			stopManagingCursor(mSongListAdapter.getCursor());
			mSongListAdapter.getCursor().close();
		}
		mSongListAdapter = new SimpleCursorAdapter(this,R.layout.songs_row, cursor,from,to);
		// mViewBinder, not the activity's own setViewValue, formats these views.
		mSongListAdapter.setViewBinder(mViewBinder);
		// Built from the same cursor the adapter shows, so position N in the list and index N in
		// mSongList name the same track.
		mSongList = getSongListForCursor(cursor);
		mSongListView.setAdapter(mSongListAdapter);
	}
	

    /**
     * Reads the media id of every row, in cursor order, into an array of the cursor's length; an
     * empty cursor gives a zero-length array and the loop does not run.
     */
    private static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return mEmptyList;
        }
        int len = cursor.getCount();
        long[] list = new long[len];
        // Moves the cursor's position, so callers cannot rely on where it was left before.
        cursor.moveToFirst();
        int colidx;
        try {
        	// these cursors can have the MediaStore.Audio.Media._id key rewritten
        	// so we need look for the new key first
        	colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (IllegalArgumentException ex) {
        	colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        
        // Each row's id is read before moving on; after the loop the cursor sits past the last
        // row.
        for (int i = 0; i < len; i++) {
            list[i] = cursor.getLong(colidx);
            cursor.moveToNext();
        }
        return list;
    }
    		
	/**
	 * Builds a send intent that carries the file at mFilePath as an audio stream with the song
	 * name as subject, and lets the user pick an app through a chooser; mFilePath is only set once
	 * a row has been tapped.
	 */
	void sendTo()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSongName);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The attachment is the song's MP3 file.\n\nIt was downloaded by GPod Music.");
		Uri fileUri = Uri.fromFile(new File(mFilePath));
		emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		emailIntent.setType("audio/*");
		Intent chooser = Intent.createChooser(emailIntent, "Choose client");
		startActivity(chooser);
	}

	/**
	 * Adapter position of the last tapped row, -1 until a tap; passed to the player as the start
	 * index within mSongList.
	 */
	private int mPosition = -1;
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		mPosition = position;
		Cursor c = mSongListAdapter.getCursor();
		// Moves the adapter's cursor to the tapped row so the column reads below come from it.
		c.moveToPosition(position);
		mSelectedItem = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
		Log.e("onItemClick", "media id is: " + mSelectedItem);
		// For playlists the row id is the membership id, so it is replaced with the audio id
		// before any media-table lookup by mSelectedItem.
		if (mCategoryCode == 45)
		{
			mSelectedItem = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
		}
		// Path, title, artist and album are stored in fields that the dialogs and editing screens
		// read later.
		int fileNameCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);
		mFilePath = c.getString(fileNameCol);
		
		int titleCol = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
		mSongName = c.getString(titleCol);
		int artistCol = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		mArtistName = c.getString(artistCol);
		int albumCol = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		mAlbumName = c.getString(albumCol);
		
		// Nothing happens on a tap unless Util.isSdCardMounted returns true.
		if (Util.isSdCardMounted(this))
		{
			if(mEditId3)
			{
				Intent i = new Intent(this, EditId3Activity.class);
				i.putExtra("filename", mFilePath);
				i.putExtra("title", mSongName);
				i.putExtra("artist", mArtistName);
				i.putExtra("album", mAlbumName);
				// The content URI is built from the media id; id 57, for example, gives the
				// external audio URI followed by /57.
				i.putExtra("uri", ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSelectedItem).toString());
				startActivity(i);
				
			}else
			{
				showDialog(DIALOG_ACTION);
			}
			
		}
	}

	/**
	 * Formats only the duration column and returns false for any other column so the adapter binds
	 * it itself; the cast assumes each bound view is a TextView.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

		// this will be called when duration is set
		int colidx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		TextView tv = (TextView) view;
		if(colidx == columnIndex)
		{
			// Worked example: 3725000 ms gives secs 3725, so the arguments are 1 hour, 62 total
			// minutes, 2 minutes within the hour, 3725 seconds and 5 seconds within the minute;
			// secs of 3600 or more selects the long format.
			int secs = cursor.getInt(columnIndex) / 1000;

			String durationFormat =  getString( secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
			// The formatter appends to the shared builder, so it is emptied first; otherwise each
			// row's text would carry the text of all earlier rows.
			sFormatBuilder.setLength(0);
			sTimeArgs[0] = secs / 3600;
			sTimeArgs[1] = secs / 60;
			sTimeArgs[2] = (secs / 60) % 60;
			sTimeArgs[3] = secs;
			sTimeArgs[4] = secs % 60;
			tv.setText(sFormatter.format(durationFormat, sTimeArgs).toString());
			return true;
		}

		return false;
	}
	/**
	 * The binder set on the adapter: the three text columns pass through Util.convertGBK, and the
	 * length view gets the same duration formatting as setViewValue above.
	 */
	private SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder() {

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if(view.getId() == R.id.tv_song_name || view.getId() == R.id.tv_artist_name || view.getId() == R.id.tv_album_name)
			{
				TextView tv = (TextView) view;
				tv.setText(Util.convertGBK(cursor.getString(columnIndex)));
				return true;
			}
			// Matches by view id rather than by column index, so it depends on the to array in
			// displayList.
			if(view.getId() == R.id.tv_length){
				
				int secs = cursor.getInt(columnIndex) / 1000;

				String durationFormat =  getString( secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
				sFormatBuilder.setLength(0);
				sTimeArgs[0] = secs / 3600;
				sTimeArgs[1] = secs / 60;
				sTimeArgs[2] = (secs / 60) % 60;
				sTimeArgs[3] = secs;
				sTimeArgs[4] = secs % 60;
				TextView tv = (TextView) view;
				tv.setText(sFormatter.format(durationFormat, sTimeArgs).toString());
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Both binders share one builder, one formatter and one argument array; each call overwrites
	 * all five arguments and empties the builder before formatting.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private final static Object[] sTimeArgs = new Object[5];
	final Handler mHandler = new Handler();
	/**
	 * Expects a cursor already moved to a row; it starts the player only if the DATA path names an
	 * existing regular file, and otherwise shows the file-not-found toast.
	 */
	private void playSong(Cursor cursor)
	{
		String fPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

		if(null != fPath)
		{
			File f = new File(fPath);

			if (f.exists() && f.isFile()) {
				String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

				// local files have no lyric URL
				String lyricURL = "";

				// The ids of the whole list and the tapped position go with the track so the
				// player can move through the list.
				StreamStarterActivity.startActivity(this, fPath, track, artist, album, lyricURL, mSongList,
						mPosition);
				return;
			}
		}

		Toast.makeText(this, getResources().getString(R.string.ERR_FILE_NOT_EXIST), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shares by content URI rather than by file path, appending the row's _ID to the external
	 * audio URI.
	 */
	private void shareSong(Cursor c)
	{
		        Intent intentShare = new Intent(Intent.ACTION_SEND);
				int trackIDforShare = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				intentShare.setType("audio/*");
				intentShare.putExtra(Intent.EXTRA_STREAM,
						ContentUris.withAppendedId(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackIDforShare));
				try
				{
					startActivity(Intent.createChooser(intentShare, "Share via"));
				}
				catch(ActivityNotFoundException e)
				{
					// Shown when no app can handle the share intent.
					Toast.makeText(SongsActivity.this, "Unable to share", Toast.LENGTH_SHORT).show();
				}
	}
	
	/**
	 * Builds a managed dialog the first time showDialog asks for it. The activity then keeps the
	 * action and ring-picker dialogs, so their listeners read the tap fields at click time rather
	 * than capturing them here. A null return means no dialog is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_ACTION: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
				DialogInterface.OnClickListener actionListener =
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into R.array.DOWNLOADED_MENU, so these cases must
						// follow that array's order.
						switch(which) {
							case 0:
								if(mSelectedItem != -1)
								{
									// The track is queried by its id appended to the audio URI;
									// the column arguments are null, so every column comes back.
									Cursor c =  getContentResolver().query(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSelectedItem), null, null, null, null);
									if(c != null)
									{
										try
										{
											c.moveToFirst();
											// This break leaves the switch, and the finally block
											// still closes the cursor.
											if (c.isAfterLast()) break;
											
											playSong(c);
											
										}
										finally
										{
											c.close();
										}
									}
								}
								break;
							case 1:
								removeDialog(DIALOG_DELETE_YESNO);
								showDialog(DIALOG_DELETE_YESNO);
								break;
							case 2: 
								showDialog(DIALOG_RING_PICKER);
								break;						
							case 3:			// share
								if(mSelectedItem != -1)
								{
									Cursor c =  getContentResolver().query(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSelectedItem), null, null, null, null);
									if(c != null)
									{
										try
										{
											c.moveToFirst();
											if (c.isAfterLast()) break;
											
											shareSong(c);
										}
										finally
										{
											c.close();
										}
									}
								}
								break;								
							case 4:			// Edit Ringtone
								Intent rt = new Intent(SongsActivity.this, RingdroidEditActivity.class);
								// Both editors receive the stored file path parsed as a URI, not a
								// content URI.
								rt.setData(Uri.parse(mFilePath));
								startActivity(rt);
								break;
							case 5:			// edit tag
								Intent it = new Intent(SongsActivity.this, EditTag.class);		
								it.setData(Uri.parse(mFilePath));
								if(mSelectedItem != -1)
									it.putExtra("mediaID", mSelectedItem);
								startActivity(it);
								break;
							default: 
								break;
								
						}
					}
	
				} ;
	
				dialog = builder.setTitle(R.string.ACTION)
					.setItems(R.array.DOWNLOADED_MENU, actionListener)
					.create();
	
				break;
			}
			case DIALOG_DELETE_YESNO: {//delete
	
				// Each Delete removes the dialog first, so the title read here is the tapped song's.
				Cursor c =  getContentResolver().query(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSelectedItem), null, null, null, null);
				// Returning null makes showDialog show nothing when the track row is gone or has
				// no title.
				if(c == null) return null;
	
				String delSongTitle;
				try
				{
					c.moveToFirst();
					if (c.isAfterLast()) return null;
					
					delSongTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				}
				finally
				{
					c.close();
				}
				if (delSongTitle == null) return null;
				View alertView = LayoutInflater.from(SongsActivity.this).inflate(R.layout.delsong_msg, null);
				TextView tv = (TextView)alertView.findViewById(R.id.Title);
				tv.setText(delSongTitle + getString(R.string.DELETE_SONG));
	
				dialog = new AlertDialog.Builder(SongsActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCustomTitle(alertView)
						.setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// mSelectedItem is read when OK is pressed, not when the dialog
								// was built.
								deleteSong(mSelectedItem);  // delete
							}
						})
						.setNegativeButton(R.string.ALERT_CANCEL, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { ; }
						})
						.create();
	
				break;
			}
			case DIALOG_RING_PICKER: {
				// Item 0 is checked at first, matching ring_button_type's initial 0; because this
				// dialog is kept, later showings keep the checked item and the field in step.
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title)
				.setSingleChoiceItems(R.array.ring_types, 0, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ring_button_type = whichButton;
					}
				})
				.setPositiveButton(R.string.alertdialog_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						int ring_type;
						
						// Index 0 maps to ringtone, 1 to notification, and any other index to
						// alarm.
						if(ring_button_type == 0)
							ring_type = RingtoneManager.TYPE_RINGTONE;
						else if(ring_button_type == 1)
							ring_type = RingtoneManager.TYPE_NOTIFICATION;
						else
							ring_type = RingtoneManager.TYPE_ALARM;
						
						try
						{
							String old_path = null;
							String ring_title = null;
							
					       	if(mSelectedItem != -1)
					    	{
					    		Cursor c = getContentResolver().query(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSelectedItem), 
											null, null, null, null);
								if(c == null) return;
					    		try
					    		{
					    			c.moveToFirst();
					    			if (c.isAfterLast()) return;
					    			
					    			old_path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
					    			ring_title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
					    		}
					    		finally
					    		{
					    			c.close();
					    		}
					    		
					    		// Without a file path there is nothing to register, so the dialog
					    		// just closes.
					    		if(old_path == null)
					    			return;
					    	}
							
							// insert or update ringtone 
							Uri ret = Ringtone.insertRingtone(getContentResolver(), old_path, ring_title);
					
							// Only a non-null URI returned by Ringtone.insertRingtone is set as
							// the default for the chosen type.
							if(null != ret)
							{
								RingtoneManager.setActualDefaultRingtoneUri(SongsActivity.this, ring_type, ret);
								Toast.makeText(SongsActivity.this, ring_title + " set ok", Toast.LENGTH_SHORT).show();
							}
						
							return;
						}
						catch(Exception ex)
						{
							// Any failure while querying, inserting or setting is logged, and the
							// dialog closes without a message.
							ex.printStackTrace();
							return;
						}
					}
				})
				.setNegativeButton(R.string.alertdialog_cancel, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {;}
				}
				).create();				
				break;
				
			}
		} 	
		return dialog;
	}
	
	/**
	 * delete ringtone or musics 
	 * @param nItemID media id of the entry to remove
	 */
	private void deleteSong(int nItemID) {

    	// delete ringtone 
    	Cursor c =  getContentResolver().query(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mSelectedItem), null, null, null, null);
    	// A missing row ends the method before anything is deleted; the finally block closes the
    	// cursor on every path.
    	if(c == null) return;
    	
    	try
    	{
    		c.moveToFirst();
    		if (c.isAfterLast()) return;

    		//Get playfile name
			String playFileName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
	
			//Get file according to name
			File f = new File(playFileName);
			// A path that is gone or is not a regular file skips the file delete, but the
			// media-store row is still removed below.
			if(f.exists() && f.isFile()) {
				boolean deleted = f.delete();
				if(!deleted) {
					// If the immediate delete fails, the file is queued for removal when the
					// virtual machine exits.
					f.deleteOnExit();  
				}
			} 
			getContentResolver().delete( 
					Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + nItemID), null, null );
    	}
    	finally
    	{
    		c.close();
    	}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
          super.onCreateOptionsMenu(menu);
          
          // Item ids are the SORT_ constants 0, 1 and 2, which onPrepareOptionsMenu and
          // onOptionsItemSelected look up.
          menu.add(0, SORT_ARTIST, 0, R.string.sort_artist);
		  menu.add(0, SORT_ALBUM, 0, R.string.sort_album);
		  menu.add(0, SORT_TITLE, 0, R.string.sort_title);
  
          return true;
     }	
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// sort options are only offered for the all-songs list

		if(mCategoryCode == 40)
		{
			menu.findItem(SORT_ARTIST).setVisible(true);
			menu.findItem(SORT_ALBUM).setVisible(true);
			menu.findItem(SORT_TITLE).setVisible(true);
		}
		else 
		{
			// remove sort options from all except to all songs menu
			menu.findItem(SORT_ARTIST).setVisible(false);
			menu.findItem(SORT_ALBUM).setVisible(false);
			menu.findItem(SORT_TITLE).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each choice sorts by the media store's key column for that field.
		switch (item.getItemId())
		{
		    case SORT_ARTIST:
		    	mSortOrder = MediaStore.Audio.Media.ARTIST_KEY;
		    	break;
		    case SORT_ALBUM:
		    	mSortOrder = MediaStore.Audio.Media.ALBUM_KEY;
		    	break;	
		    case SORT_TITLE:
		    	mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
		    	break;			    		    		    	
		    default:
		    		break;
		}

		// Runs for every menu item, unknown ones included, and queries again with the current
		// mSortOrder; codes 43 and 45 pass no sort order, so their order stays the same.
		displayList();

		return super.onOptionsItemSelected(item);
	}	

}
