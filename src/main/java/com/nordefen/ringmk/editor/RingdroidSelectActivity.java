package com.nordefen.ringmk.editor;

import android.os.Bundle;

import com.nordefen.ringmk.SongsActivity;

/**
 * The song list to pick a song from. Started with no extras it lists all songs.
 */
public class RingdroidSelectActivity extends SongsActivity {

	public void onCreate(Bundle savedInstanceState) {
		if (getIntent().getExtras() == null)
			getIntent().putExtra("bundle_category_code", 40);
		super.onCreate(savedInstanceState);
	}
}
