/*
 * Presents the app's home screen, where each button in the cover layout starts another screen and
 * the activity owns the dialogs shown from it. onCreate wires the buttons and then may start a
 * rating prompt or, failing that, a feed, both of which appear through showDialog ids handled in
 * onCreateDialog. The back key is intercepted so that leaving goes through a confirmation dialog
 * whose OK button finishes the activity. The player button restarts playback from details kept in
 * the private "playback" preferences file.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.nordefen.ringmk.editor.RingdroidSelectActivity;
import com.nordefen.ringmk.utils.Util;

public class HomeActivity extends Activity
{
	/**
	 * Dialog ids for showDialog(). onCreateDialog also handles Util.DLG_FEED and Util.DLG_RATING, so
	 * a new id must not reuse those values.
	 */
	public static final int DLG_SHARE           = 52000;
	public static final int DLG_CONFIREM_EXIT 	= 53000;
	public static final int DLG_RATEME 			= 51000;
	
	/**
	 * Keys read from the private "playback" preferences file by the player button; each lookup
	 * falls back to an empty string when its key is absent.
	 */
	private static final String P_SONGURL 		= "url";
	private static final String P_LYRICURL 		= "lyricurl";
	private static final String P_ARTIST 		= "artist";
	private static final String P_ALBUM 		= "album";
	private static final String P_SONG 			= "song";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover);

		// advertising
		AdsView.createAdWhirl(this);

		// search view
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SearchActivity.startActivity(HomeActivity.this);
			}
		});

		// charts
		Button btnCharts = (Button) findViewById(R.id.btn_chart);
		btnCharts.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(HomeActivity.this, ChartsActivity.class));
			}
		});

		// library mode
		Button btnLibrary = (Button) findViewById(R.id.btn_library);
		btnLibrary.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(HomeActivity.this, LibraryActivity.class);
				startActivity(i);
			}
		});
		
		// editor mode
		Button btnEditor = (Button) findViewById(R.id.btn_makering);
		btnEditor.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(HomeActivity.this, RingdroidSelectActivity.class);
				startActivity(i);
			}
		});

		// editor ID3 mode
		Button btnId3 = (Button) findViewById(R.id.btn_id3);
		btnId3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(HomeActivity.this, SongsActivity.class);
				// The extra is stored under the literal key bundle_edit_id3 with value true, so
				// any receiver must look it up with that exact string.
				i.putExtra("bundle_edit_id3", true);
				startActivity(i);
			}
		});
		
		Button btnPlayer = (Button) findViewById(R.id.btn_player);
		btnPlayer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With nothing saved yet, every field comes back as an empty string rather than
				// null, so the player is started with empty url, title, artist, album and lyric
				// values; the final true is passed through unchanged.
				SharedPreferences setting = getSharedPreferences("playback", MODE_PRIVATE);
				String artist = setting.getString(P_ARTIST, "");
				String song = setting.getString(P_SONG, "");
				String album = setting.getString(P_ALBUM, "");
				String songurl = setting.getString(P_SONGURL, "");
				String lyricurl = setting.getString(P_LYRICURL, "");
				StreamStarterActivity.startActivity(HomeActivity.this, songurl, song, artist, album, lyricurl, true);
			}
		});
		
		Button btnRating = (Button) findViewById(R.id.btn_recommend);
		btnRating.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens a market search URI; startActivity throws when no installed app handles
				// the market: scheme, and the catch keeps the activity running in that case.
				try {
					Uri uri = Uri.parse("market://search?q=pub:\"Acme Tones Lab\"");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		//Rate
		if (!Util.runRating(3, this)) {
			// feed
			Util.runFeed(6, this, R.raw.feed);
		}
	}

	/**
	 * Builds each dialog the first time its id reaches showDialog, and the activity reuses it
	 * afterwards; an id that matches no case returns null.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) {
		case Util.DLG_FEED:
			dialog = Util.createDownloadDialog(HomeActivity.this);
			break;
		case Util.DLG_RATING:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Rate me in market")
			.setMessage("If you like Droid Tones, please rate it in Android Market. Thanks a lot.")
			.setPositiveButton("Rate me",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// set user is rated
							Util.setBoolKey("USER_RATING_DONE");
							try{
								 // The app id is taken from the Java package of this class, which
								 // gives the right page only while that package equals the
								 // application package name.
								 Uri uri = Uri.parse("market://details?id=" + HomeActivity.class.getPackage().getName());
								 startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} catch(Exception ex){}
						}
					})
					.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) 
						{
							return;
						}
					}).setCancelable(true).create();
			break;
		case DLG_SHARE:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Share to friends")
			.setMessage("If you like Acme Audio App, you can share app to your friends. Thanks a lot.")
			.setPositiveButton("Share to",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							try {
								// The link at the end is built from the running application's
								// package name, not from the class package used by the rating
								// dialog.
								String msg = "The app of " + getString(R.string.app_name) + " provides millions of songs for you to enjoy online listening with brilliant sound quality or download for free.Therefore I highly recommend it to you, sincerely hope you will love it."
										+ " http://market.android.com/details?id="
										+ getApplication().getPackageName();
								
								// Browser.sendString hands the text to a send chooser; any failure
								// is swallowed, so the dialog just closes.
								Browser.sendString(HomeActivity.this, msg);
							} catch(Exception ex){}
						}
					})
					.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) 
						{
							return;
						}
					}).setCancelable(true).create();
			break;	
		case DLG_CONFIREM_EXIT:
			dialog = new AlertDialog.Builder(HomeActivity.this)
			.setTitle(R.string.quit)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.confirm_quit)
			.setPositiveButton(R.string.dialog_btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Since onKeyDown consumes the back key, this button is the path by
							// which back leaves the home screen.
							finish();
						}
					})
					.setNegativeButton(R.string.dialog_btn_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							return;
						}
					}).setCancelable(true).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the back key so the default finish does not run; every other key
		// goes to the superclass unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			showDialog(DLG_CONFIREM_EXIT);
			return true;
		} 
		else 
		{	
			return super.onKeyDown(keyCode, event);
		}
	}

}
