/*
 * Shows a ranked list of chart tracks that SgChartTask fetches from the URL passed in the "u"
 * extra. Callers launch it through startActivite. Each SST_OnDataReady result is appended as a row
 * as it arrives, and the first result hides the centre placeholder text. A tapped row starts a
 * search for that track's name. A task still running is cancelled in onDestroy.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordefen.ringmk.task.SearchResult;
import com.nordefen.ringmk.task.SgChartTask;

import java.util.ArrayList;

import org.json.JSONArray;

public class Chartlist100 extends Activity implements SgChartTask.Listener {
  static final int FEED_TOPTRACK = 1;
  /**
   * Intent extra key under which startActivite stores the chart URL that onCreate reads back.
   */
  private static final String P_URL = "u";

  ArrayAdapter<String> mAdapter;
  JSONArray mFeedentries;
  ArrayList<String> mStrings = new ArrayList<String>();

  ListView mTypesList;
  MP3Adapter mTrackAdapter;
  int mFeetType = 0;
  SgChartTask mTask = null;

  public Chartlist100() {
  }

  public static void startActivite(Context ctx, String url) {
    Intent intent = new Intent(ctx, Chartlist100.class);
    intent.putExtra(Chartlist100.P_URL, url);
    ctx.startActivity(intent);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.popular);
    
    AdsView.createAdWhirl(this);

    mTypesList = (ListView) findViewById(R.id.popular);
    
    mTrackAdapter = new MP3Adapter(this);
    
    mTypesList.setAdapter(mTrackAdapter);
    mTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        try {
          MP3Info selectPattern = mTrackAdapter.getItem(pos);

          SearchActivity.startSearch(Chartlist100.this, selectPattern.name);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    mTask = new SgChartTask(Chartlist100.this);
    // The intent must carry P_URL in its extras; the task receives "2" and that URL.
    mTask.execute("2", this.getIntent().getExtras().getString(P_URL));
  }

  @Override
  public void onDestroy() {
    // cancel(true) also interrupts the task's worker thread, so a fetch that has not finished
    // stops when the activity goes away.
    if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
      mTask.cancel(true);
    }
    super.onDestroy();
  }

  public void SST_OnBegin() {
  }

  public void SST_OnDataReady(SearchResult sr) {
    // The placeholder text is visible until data arrives, and is hidden on the first result only.
    if (this.findViewById(R.id.center_text).getVisibility() != View.GONE) {
      this.findViewById(R.id.center_text).setVisibility(View.GONE);
    }

    if (mTrackAdapter != null) {
      Log.e("Music", "mAdapter.add : " + sr.mSong);
      MP3Info item = new MP3Info();
      item.name = sr.mSong;
      item.artist = sr.mArtist;
      mTrackAdapter.add(item);
    }
  }

  public void SST_OnFinished(boolean bError) {
  }
  
  /**
   * Holds the rows in arrival order; each row's rank comes from its position.
   */
  class MP3Adapter extends BaseAdapter {

    private ArrayList<MP3Info> mMp3Title = new ArrayList<MP3Info>();
    private LayoutInflater mInflater;

    public MP3Adapter(Context c) {
      this.mInflater = LayoutInflater.from(c);
    }

    public int getCount() {
      return mMp3Title.size();
    }

    public MP3Info getItem(int position) {
      return mMp3Title.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      if (row == null) {
        // Inflates a new row only when the list offers no recycled view.
        row = getLayoutInflater().inflate(R.layout.toptracks_item, null);
      }

      MP3Info mp3 = mMp3Title.get(position);

      row.findViewById(R.id.Image).setVisibility(View.GONE);

      TextView top_rank = ((TextView) row.findViewById(R.id.Rank));
      // The rank is 1-based, so position 0 shows "1. ".
      top_rank.setText((position + 1) + ". ");

      TextView Top10Text = (TextView) row.findViewById(R.id.Title);
      Top10Text.setText(mp3.name);
      
      TextView ArtistText = (TextView) row.findViewById(R.id.Artist);
      ArtistText.setText(mp3.artist);
      
      return row;
    }

    public void add(MP3Info sg) {
      mMp3Title.add(sg);
      // Tells the list to redraw so each appended track appears at once.
      notifyDataSetChanged();
    }    
  }
  
  public class MP3Info {
    public String name = "";
    public String artist = "";
  }
}
