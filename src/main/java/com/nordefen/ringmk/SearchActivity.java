/*
 * Lets the user type a keyword and opens the search listing for it; input that is empty after
 * trimming shows a message instead of starting a search.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nordefen.ringmk.utils.SiteHelper;

/**
 * Keyword search for free tracks. The results are the free-download listing of the search address,
 * shown by ChartlistLastfmFreeMD with its Play, Download and next-page footer.
 */
public class SearchActivity extends Activity
{
	public static void startActivity(Context ctx)
	{
		ctx.startActivity(new Intent(ctx, SearchActivity.class));
	}

	/**
	 * Builds the search address from the keyword with SiteHelper and hands it to
	 * ChartlistLastfmFreeMD, which loads and shows the listing.
	 */
	public static void startSearch(Context ctx, String keyword)
	{
		ChartlistLastfmFreeMD.startActivite(ctx, SiteHelper.getSearchLink(keyword));
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		setTitle(R.string.btn_search);

		// Declared final so the click listener below can read the field when it runs.
		final EditText keyword = (EditText) findViewById(R.id.et_keyword);
		Button btnGo = (Button) findViewById(R.id.btn_go);
		btnGo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Trimming makes input of only spaces count as empty, e.g. "   " becomes "" and is
				// refused.
				String text = keyword.getText().toString().trim();
				if (text.length() == 0)
					Toast.makeText(SearchActivity.this, R.string.ERR_EMPTY_KEYWORD, Toast.LENGTH_SHORT).show();
				else
					startSearch(SearchActivity.this, text);
			}
		});
	}
}
