/*
 * Lists twenty-seven genre and decade titles and, on a tap, passes this activity and the address
 * of the matching remote page to ChartlistLastfmFreeMD.startActivite. onCreate builds a
 * SimpleAdapter over mLibraryList, attaches the click listener and then fills the list. The order
 * of rows in populateLibraryListView fixes the position each branch of the listener compares
 * against. onResume clears a stored first-import flag once external storage is mounted.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nordefen.ringmk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartsLastfmFreeMD extends Activity{
	ListView mLibraryListView;
	SimpleAdapter mLibraryListAdapter;
	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// Uses the same chart and chart_row layouts and title string as ChartsActivity, so changes
		// to those resources affect both screens.
		setContentView(R.layout.chart);
		AdsView.createAdWhirl(this);
		this.setTitle(this.getString(R.string.title_chart));
		
		// library list view
		mLibraryListView = (ListView)findViewById(R.id.lv_library);
		// mLibraryList is initialised when the activity object is constructed, before onCreate, so
		// the adapter receives an empty but non-null list that it keeps by reference.
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList,
				R.layout.chart_row,
				new String[] {"key_row_title"},
				new int[] { R.id.row_title });
		mLibraryListView.setAdapter(mLibraryListAdapter);
		
		// The listener field is also created at construction and reaches this activity through
		// ChartsLastfmFreeMD.this.
		mLibraryListView.setOnItemClickListener(OnItemClickListener);
		
		// Must come after the adapter is assigned, because populateLibraryListView ends by
		// notifying mLibraryListAdapter, which is null before that.
		this.populateLibraryListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences settings = this.getSharedPreferences("prefs_gml", MODE_PRIVATE);
    	// Default true means an absent key is treated as a first import.
    	boolean isFirstImport = settings.getBoolean("is_first_import", true);

		// clear the first-run flag once the SD card is available
		if (isFirstImport && Util.isSdCardMounted(this)) {
			SharedPreferences.Editor editor = settings.edit();				
			editor.putBoolean("is_first_import", false);
			// commit returns only after the value is written, so later reads of the key see false.
			editor.commit();
		}
	}
	
	/**
	 * Each element is a one-entry map whose "key_row_title" value is the displayed text, and index
	 * i in this list is the row at position i.
	 */
	final ArrayList<HashMap<String, Object>> mLibraryList = new ArrayList<HashMap<String, Object>>();
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores positions past the end; with twenty-seven rows the valid positions are 0 to
			// 26, and each has a branch below.
			if(position < mLibraryList.size()) {
				// All music
				if(position==0){
					// Position 0 is the first row added, the All title, and goes to the base page
					// with no genre segment; every other branch appends one path segment to that
					// base.
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads");
				}
				// acoustic
				if(position==1){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/acoustic");
				}
				// ambient
				if(position==2){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/ambient");
				}
				// blues
				if(position==3){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/blues");
				}
				// classical
				if(position==4){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/classical");
				}
				// country
				if(position==5){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/country");
				}
				// electronic
				if(position==6){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/electronic");
				}
				// emo
				if(position==7){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/emo");
				}
				// folk
				if(position==8){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/folk");
				}
				// hardcore
				if(position==9){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/hardcore");
				}
				// hip hop
				if(position==10){
					// The space in the genre name is written as %20, the percent-encoding of a
					// space, so the address stays valid; pop punk at position 16 does the same.
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/hip%20hop");
				}
				// indie
				if(position==11){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/indie");
				}
				// jazz
				if(position==12){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/jazz");
				}
				// latin
				if(position==13){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/latin");
				}
				// metal
				if(position==14){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/metal");
				}
				// pop
				if(position==15){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/pop");
				}
				// pop punk
				if(position==16){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/pop%20punk");
				}
				// punk
				if(position==17){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/punk");
				}
				// reggae
				if(position==18){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/reggae");
				}
				// r&b
				if(position==19){
					// This row's path segment is rnb, so the displayed title and the segment
					// differ here.
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/rnb");
				}
				// rock
				if(position==20){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/rock");
				}
				// soul
				if(position==21){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/soul");
				}
				// world
				if(position==22){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/world");
				}
				// 60s
				if(position==23){
					// Positions 23 to 26 are decades rather than genres, matching the last four
					// rows added in populateLibraryListView.
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/60s");
				}
				// 70s
				if(position==24){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/70s");
				}
				// 80s
				if(position==25){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/80s");
				}
				// 90s
				if(position==26){
					ChartlistLastfmFreeMD.startActivite(ChartsLastfmFreeMD.this, "http://www.last.fm/music/+free-music-downloads/90s");
				}				
			}
		}
	};
	
	/**
	 * Builds the twenty-seven rows in a fixed order, All first, then the genres, then the decades;
	 * inserting or moving a row shifts every later position, so the matching branch in the
	 * listener has to move with it. For example, adding a row after blues would make classical
	 * position 5, and a tap on it would match the country branch until the listener is updated.
	 */
	void populateLibraryListView() {
		HashMap<String, Object> item = null;
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_All));
		mLibraryList.add(item);

		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_acoustic));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_ambient));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_blues));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_classical));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_country));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_electronic));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_emo));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_folk));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_hardcore));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		// Row 10, matched by the hip hop branch.
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_hip_hop));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_indie));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_jazz));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_latin));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_metal));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_pop));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_pop_punk));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_punk));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_reggae));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		// Row 19, the one whose address uses rnb.
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_rnb));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_rock));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_soul));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_world));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		// Row 23, the first of the four decade rows.
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_60s));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_70s));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_80s));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_lastfm_freemd_90s));
		mLibraryList.add(item);
				
		// The adapter was given mLibraryList before these rows were appended, so this call tells
		// the list view to re-read its twenty-seven entries.
		mLibraryListAdapter.notifyDataSetChanged();
	}
}
