/*
 * Shows a fixed menu of eight library rows and routes a tap on each to the screen for that
 * category. populateLibraryListView fills mLibraryList once in onCreate, and the click listener
 * picks a target purely by row position, so the order rows are added in must match the position
 * checks. Song-list rows start the select screen and grouping rows start CategoryActivity, each
 * with a bundle_category_code extra, while the last row opens an online chart screen. onResume
 * clears a first-import flag in private preferences once the SD card is found mounted.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mobclix.android.sdk.MobclixAdView;
import com.nordefen.ringmk.editor.RingdroidSelectActivity;
import com.nordefen.ringmk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryActivity extends Activity
{
	/**
	 * Set to this activity in onCreate, before the list can deliver a click that uses it to start
	 * screens.
	 */
	Context mContext;

	/**
	 * Rows are matched only by index, so a tap on row 3 starts CategoryActivity with code 43;
	 * inserting a row in populateLibraryListView would shift every later target. The positions
	 * tested are distinct, so at most one branch fires per tap.
	 */
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int count = LibraryActivity.this.mLibraryList.size();
			Intent intent;
			if(position < count)
			{
				if (position == 0) // all songs 
				{
					// Both song-list targets, rows 0 and 6, also pass an empty bundle_row_title,
					// while the CategoryActivity launches pass only the code.
					intent = new Intent(LibraryActivity.this.mContext, RingdroidSelectActivity.class);
					intent.putExtra("bundle_category_code", 40);
					intent.putExtra("bundle_row_title", "");
					LibraryActivity.this.mContext.startActivity(intent);
				}
				if (position == 1) // Show the artists
				{
					intent = new Intent(LibraryActivity.this.mContext, CategoryActivity.class);
					intent.putExtra("bundle_category_code", 41);
					LibraryActivity.this.mContext.startActivity(intent);
				}
				if (position == 2)// Show the albums
				{
					intent = new Intent(LibraryActivity.this.mContext, CategoryActivity.class);
					intent.putExtra("bundle_category_code", 42);
					LibraryActivity.this.mContext.startActivity(intent);
				}

				if (position == 3) // Show the genres
				{
					intent = new Intent(LibraryActivity.this.mContext, CategoryActivity.class);
					intent.putExtra("bundle_category_code", 43);
					LibraryActivity.this.mContext.startActivity(intent);
				}

				if (position == 4) // Show the folders
				{
					intent = new Intent(LibraryActivity.this.mContext, CategoryActivity.class);
					intent.putExtra("bundle_category_code", 44);
					LibraryActivity.this.mContext.startActivity(intent);
				}

				if (position == 5) // Show the playlists
				{
					intent = new Intent(LibraryActivity.this.mContext, CategoryActivity.class);
					intent.putExtra("bundle_category_code", 45);
					LibraryActivity.this.mContext.startActivity(intent);
				}
				if (position == 6) // Show the ringtones
				{
					intent = new Intent(LibraryActivity.this.mContext, RingdroidSelectActivity.class);
					intent.putExtra("bundle_category_code", 47);
					intent.putExtra("bundle_row_title", "");
					LibraryActivity.this.mContext.startActivity(intent);
				}
				
				if (position == 7) // Online ringtones
				{
					// Starts from the activity itself rather than through mContext, which refers
					// to the same object.
					startActivity(new Intent(LibraryActivity.this, ChartsLastfmFreeMD.class));
				}
			}
		}
	};

	SimpleAdapter mLibraryListAdapter;

	ListView mLibraryListView;

	/**
	 * Backs the adapter by reference, so rows must be added to this same list and followed by
	 * notifyDataSetChanged before they appear.
	 */
	final ArrayList<HashMap<String, Object>> mLibraryList = new ArrayList<HashMap<String, Object>>();

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.mContext = this;
		setContentView(R.layout.library);

		MobclixAdView adview_banner = (MobclixAdView) findViewById(R.id.advertising_banner_view);
		adview_banner.getAd();
		
		setTitle(getString(R.string.title_library));

		this.mLibraryListView = ((ListView) findViewById(R.id.lv_library));
		// The key_row_title value of each row map is bound to the row_title view of the
		// library_row layout.
		this.mLibraryListAdapter = new SimpleAdapter(this, mLibraryList, R.layout.library_row, new String[] { "key_row_title" }, new int[] { R.id.row_title });

		this.mLibraryListView.setAdapter(this.mLibraryListAdapter);
		this.mLibraryListView.setOnItemClickListener(this.OnItemClickListener);
		// Runs after setAdapter, so the notify at its end refreshes a list already attached; it
		// appends without clearing, so a second call would duplicate all eight rows.
		populateLibraryListView();
	}

	protected void onResume()
	{
		super.onResume();
		// The flag defaults to true and is written false only when a resume finds the SD card
		// mounted; commit writes it synchronously.
		SharedPreferences prefs = getSharedPreferences("prefs_gml", MODE_PRIVATE);
		if ((prefs.getBoolean("is_first_import", true)) && (Util.isSdCardMounted(this)))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("is_first_import", false);
			editor.commit();
		}
	}

	void populateLibraryListView()
	{
		// The order of these adds defines positions 0 through 7 that the click listener tests.
		HashMap<String, Object> allSongsRow = new HashMap<String, Object>();
		allSongsRow.put("key_row_title", "All Songs");
		this.mLibraryList.add(allSongsRow);

		HashMap<String, Object> artistsRow = new HashMap<String, Object>();
		artistsRow.put("key_row_title", "Artists");
		this.mLibraryList.add(artistsRow);

		HashMap<String, Object> albumsRow = new HashMap<String, Object>();
		albumsRow.put("key_row_title", "Albums");
		this.mLibraryList.add(albumsRow);

		HashMap<String, Object> genresRow = new HashMap<String, Object>();
		genresRow.put("key_row_title", "Genres");
		this.mLibraryList.add(genresRow);

		HashMap<String, Object> foldersRow = new HashMap<String, Object>();
		foldersRow.put("key_row_title", "Folders");
		this.mLibraryList.add(foldersRow);

		HashMap<String, Object> playlistsRow = new HashMap<String, Object>();
		playlistsRow.put("key_row_title", "Playlists");
		this.mLibraryList.add(playlistsRow);

		HashMap<String, Object> myRingtonesRow = new HashMap<String, Object>();
		myRingtonesRow.put("key_row_title", "My Ringtones");
		this.mLibraryList.add(myRingtonesRow);

		HashMap<String, Object> onlineRingtonesRow = new HashMap<String, Object>();
		onlineRingtonesRow.put("key_row_title", "Online Ringtones");
		this.mLibraryList.add(onlineRingtonesRow);

		this.mLibraryListAdapter.notifyDataSetChanged();
	}
}
