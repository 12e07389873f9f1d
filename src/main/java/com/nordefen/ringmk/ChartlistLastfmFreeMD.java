/*
 * Shows a paged chart list filled by LastfmChartTask, starting from the URL in the "u" extra. A
 * footer holds a loading panel and a More panel. SST_OnBegin hides More and, if rows exist, shows
 * loading. SST_OnDataReady appends rows, and SST_OnPagerReady swaps the panels back and stores the
 * page whose mNextLink the next footer tap fetches. A tap on a track opens an options dialog: item
 * 0 streams it through StreamStarterActivity and item 1 inserts it into the DownloadQueue
 * provider.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordefen.ringmk.data.DownloadQueue;
import com.nordefen.ringmk.task.LastfmChartTask;
import com.nordefen.ringmk.task.SearchPage;
import com.nordefen.ringmk.task.SearchResult;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChartlistLastfmFreeMD extends Activity implements LastfmChartTask.Listener {
  static final int FEED_TOPTRACK = 1;
  private static final String P_URL = "u";
  
  JSONArray mFeedentries;
  ArrayList<String> mStrings = new ArrayList<String>();

  ListView mTypesList;
  MP3Adapter mTrackAdapter;
  int mFeetType = 0;
  LastfmChartTask mTask = null;

  public ChartlistLastfmFreeMD() {
  }

  public static void startActivite(Context ctx, String url) {
    Intent intent = new Intent(ctx, ChartlistLastfmFreeMD.class);
    intent.putExtra(ChartlistLastfmFreeMD.P_URL, url);
    ctx.startActivity(intent);
  }

  /**
   * Footer panels: loading shows while a later page is being fetched, and More is the tappable
   * request for the next page.
   */
  private View mLoadingPanel = null;
  private View mMorePanel = null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.popular);
    
    AdsView.createAdWhirl(this);

    mTypesList = ((ListView) findViewById(R.id.popular));
    
    // The footer is added before setAdapter because older ListView versions accept footers only
    // before an adapter is set.
    View loadmoreView = LayoutInflater.from(this).inflate(R.layout.load, null,false);
    mTypesList.addFooterView(loadmoreView);    
    mLoadingPanel = loadmoreView.findViewById(R.id.LoadingPanel);
    mLoadingPanel.setVisibility(View.GONE);
    mMorePanel = loadmoreView.findViewById(R.id.MorePanel);
    mMorePanel.setVisibility(View.VISIBLE);

    mTrackAdapter = new MP3Adapter(this);
    
    mTypesList.setAdapter(mTrackAdapter);
    mTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        try {
          // The clicked view is taken to be the footer when it is the More panel's parent, the
          // inflated footer root.
          if(v == mMorePanel.getParent())
          {
            if(mMorePanel.getVisibility() == View.VISIBLE) {
              // A next page is fetched only when More is visible, a page has arrived and it has a
              // next link; otherwise the tap does nothing. SST_OnBegin hides More, so taps are
              // ignored while a fetch runs.
              if(mTrackAdapter.mSearchPage != null
                  && mTrackAdapter.mSearchPage.mNextLink != null) 
              {
                // A new task is made for each page because an AsyncTask runs only once; mTask is
                // replaced so that onDestroy cancels the latest one.
                mTask = new LastfmChartTask(ChartlistLastfmFreeMD.this);
                mTask.execute("2", mTrackAdapter.mSearchPage.mNextLink);
              }
              
            }
          }
          else
          {
            // Kept in mSR because the dialog's click handler reads the selection from there.
            mSR = mTrackAdapter.getItem(pos);
  
            if (mSR != null) {
              // showDialog builds the dialog only once and reuses it, but the handler reads mSR
              // when an item is chosen, so it acts on the latest tapped track.
              showDialog(DLG_MENU_SEARCH);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    mTask = new LastfmChartTask(ChartlistLastfmFreeMD.this);
    mTask.execute("2", this.getIntent().getExtras().getString(P_URL));
  }

  @Override
  public void onDestroy() {
    if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
      mTask.cancel(true);
    }
    super.onDestroy();
  }

  private static final int DLG_MENU_SEARCH = 1;

  private MP3Info mSR = null;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;

    switch (id) {
      case DLG_MENU_SEARCH: {
        dlg = new AlertDialog.Builder(this).setTitle("Options").setItems(
            R.array.SEARCH_MENU, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // Streams the track's URL, passing its name and artist along with two empty
                  // strings.
                  case 0: {
                    StreamStarterActivity.startActivity(
                        ChartlistLastfmFreeMD.this, 
                        mSR.url, 
                        mSR.name, 
                        mSR.artist,
                        "","");
                    break;
                  }
                  // Queues a download by inserting a row; for example, title "Song" and artist
                  // "Band" store the hint "Song-Band". The album and lyric are empty, and the
                  // mimetype is fixed to audio/mp3.
                  case 1: {
                    String title = mSR.name;
                    String artist = mSR.artist;
                    String album = "";
                    
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    values.put("artist", artist);
                    values.put("album", album);
                    values.put("lyric", "");                    
                    values.put("control", 0);
                    values.put("uri", mSR.url);
                    values.put("mimetype", "audio/mp3");
                    values.put("hint", title + "-" + artist);
                    
                    Uri targetUri = getContentResolver().insert(
                              DownloadQueue.CONTENT_URI, values);
                    // A null URI from insert means no row was added, so an error toast is shown;
                    // otherwise a toast names the started title.
                    if (null == targetUri) {
                      Toast.makeText(ChartlistLastfmFreeMD.this,
                          R.string.ERR_DATABASE_FAILURE,
                          Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                      Toast.makeText(ChartlistLastfmFreeMD.this, 
                          getString(R.string.INFO_DOWNLOAD_STARTED,title), 
                          Toast.LENGTH_LONG).show();
                    }
                    break;
                  }
                }
              }
            }).create();

        break;
      }

    }
    return dlg;
  }

  public void SST_OnBegin() {
    // The loading panel is shown only when rows already exist; before the first page the center
    // placeholder text is shown instead.
    mMorePanel.setVisibility(View.GONE); 
    if(mTrackAdapter != null && mTrackAdapter.getCount() > 0)
      mLoadingPanel.setVisibility(View.VISIBLE);    
  }

  public void SST_OnDataReady(SearchResult sr) {
    if (this.findViewById(R.id.center_text).getVisibility() != View.GONE) {
      this.findViewById(R.id.center_text).setVisibility(View.GONE);
    }

    if (mTrackAdapter != null) {
      Log.e("Music", "mAdapter.add : " + sr.mSong);
      MP3Info item = new MP3Info();
      item.name = sr.mSong;
      item.artist = sr.mArtist;
      // The URL is kept on the row because both dialog actions use it.
      item.url = sr.mSongURL;
      mTrackAdapter.add(item);
    }
  }

  /**
   * A page has finished: loading is hidden, More is shown again, and the page is stored for the
   * next footer tap.
   */
  public void SST_OnPagerReady(SearchPage sp) {
    mLoadingPanel.setVisibility(View.GONE); 
    mMorePanel.setVisibility(View.VISIBLE);
    if (mTrackAdapter != null) {
      mTrackAdapter.mSearchPage = sp;
    }
  }

  public void SST_OnFinished(boolean bError) {
  }
  
  class MP3Adapter extends BaseAdapter {
    /**
     * The latest page received, replaced on each SST_OnPagerReady; its mNextLink is the next URL
     * fetched.
     */
    public SearchPage mSearchPage = null;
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
        row = getLayoutInflater().inflate(R.layout.toptracks_item, null);
      }

      MP3Info mp3 = mMp3Title.get(position);

      row.findViewById(R.id.Image).setVisibility(View.GONE);

      TextView top_rank = ((TextView) row.findViewById(R.id.Rank));
      // Rows only ever append across pages, so ranks continue; after 20 rows, the next page's
      // first row shows "21. ".
      top_rank.setText((position + 1) + ". ");

      TextView Top10Text = (TextView) row.findViewById(R.id.Title);
      Top10Text.setText(mp3.name);
      
      TextView ArtistText = (TextView) row.findViewById(R.id.Artist);
      ArtistText.setText(mp3.artist);
      
      return row;
    }

    public void add(MP3Info sg) {
      mMp3Title.add(sg);
      notifyDataSetChanged();
    }    
  }
  
  /**
   * One chart row. Fields default to empty strings, and url is the address that streaming and
   * download use.
   */
  public class MP3Info {
    public String name = "";
    public String artist = "";
    public String url = "";
  }
}
