/*
 * Shows a fixed list of ten chart titles and, when a row is tapped, passes this activity and the
 * matching remote chart page address to Chartlist100.startActivite. onCreate binds a SimpleAdapter
 * to the shared mLibraryList, attaches the click listener and then fills the list. A row's index
 * in populateLibraryListView is therefore the position the listener compares against. onResume
 * separately clears the stored first-import flag once external storage is mounted.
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

public class ChartsActivity extends Activity{
	ListView mLibraryListView;
	SimpleAdapter mLibraryListAdapter;
	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.chart);
		AdsView.createAdWhirl(this);
		this.setTitle(this.getString(R.string.title_chart));
		
		// library list view
		mLibraryListView = (ListView)findViewById(R.id.lv_library);
		// The adapter keeps mLibraryList by reference and maps each row map's "key_row_title"
		// value to the row_title view of chart_row; mLibraryList is a field initializer, so it
		// already exists here even though it is declared further down.
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList,
				R.layout.chart_row,
				new String[] {"key_row_title"},
				new int[] { R.id.row_title });
		mLibraryListView.setAdapter(mLibraryListAdapter);
		
		// The listener field is also built during construction, so it is non-null by the time
		// onCreate runs.
		mLibraryListView.setOnItemClickListener(OnItemClickListener);
		
		// Rows are added after setAdapter, so populateLibraryListView has to notify the adapter
		// for them to appear.
		this.populateLibraryListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// ChartsLastfmFreeMD reads and writes the same file and key, so either screen can clear
		// the flag.
		SharedPreferences settings = this.getSharedPreferences("prefs_gml", MODE_PRIVATE);
    	// A missing key reads as true, so a fresh install counts as a first import.
    	boolean isFirstImport = settings.getBoolean("is_first_import", true);

		// clear the first-run flag once the SD card is available
		if (isFirstImport && Util.isSdCardMounted(this)) {
			SharedPreferences.Editor editor = settings.edit();				
			editor.putBoolean("is_first_import", false);
			// commit writes the value before returning, so the next read sees false.
			editor.commit();
		}
	}
	
	final ArrayList<HashMap<String, Object>> mLibraryList = new ArrayList<HashMap<String, Object>>();
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions at or beyond the row count are ignored; with ten rows, positions 0 to 9
			// each have a branch below.
			if(position < mLibraryList.size()) {
				// top 100
				if(position==0){
					// Position 0 is the first row added, the top-100 title; each branch tests a
					// different constant, so at most one fires per tap.
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/newtop.html?w=02013000");
				}
				// top 100 songs
				if(position==1){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/topsong_1.html?w=02013000&dr=1");
				}
				// new
				if(position==2){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/newnew_1.html?w=02013000&dr=1");
				}
				// DJ
				if(position==3){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/newdj_1.html?w=02013000&dr=1");
				}
				// Chinese pop
				if(position==4){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/chinesep_1.html?w=02013000&dr=1");
				}
				// Western pop
				if(position==5){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/enpop_1.html?w=02013000&dr=1");
				}
				// Japanese/Korean pop
				if(position==6){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/jkpop_1.html?w=02013000&dr=1");
				}
				// web billboard
				if(position==7){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/webbillboardp_1.html?w=02013000&dr=1");
				}
				// UK chart
				if(position==8){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/ukp_1.html?w=02013000&dr=1");
				}
				// Oricon chart
				if(position==9){
					Chartlist100.startActivite(ChartsActivity.this, "http://music.sogou.com/song/oriconp_1.html?w=02013000&dr=1");
				}
			}
		}
	};
	
	/**
	 * Appends one map per chart in the order the listener expects; calling it a second time would
	 * append another ten rows at positions 10 to 19, which the listener ignores.
	 */
	void populateLibraryListView() {
		HashMap<String, Object> item = null;
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_top100));
		mLibraryList.add(item);

		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_song100));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_newest));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_dj));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_zg));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_om));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_rh));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_bb));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_uk));
		mLibraryList.add(item);
		
		item = new HashMap<String, Object>();
		item.put("key_row_title", this.getString(R.string.chart_name_jp));
		mLibraryList.add(item);
		
		// The list view re-reads the shared list only after this notification.
		mLibraryListAdapter.notifyDataSetChanged();
	}
}
