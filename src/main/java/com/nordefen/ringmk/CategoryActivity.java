/*
 * Shows one media-library category as a list, picked by the int extra "bundle_category_code": 41
 * artists, 42 albums, 43 genres, 44 folders, 45 playlists. Artists, albums and folders come from
 * lists held as static fields of CategoryTask. When CategoryTask.bReady is false, the task is run
 * behind a progress dialog and CT_OnEnd builds the list; otherwise the list is built at once.
 * Genres and playlists are read from MediaStore into a cursor adapter whose binder, setViewValue,
 * runs a members query for each row's count. A tap opens RingdroidSelectActivity with the code, an
 * id and the row title.
 */
package com.nordefen.ringmk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixAdView;
import com.nordefen.ringmk.editor.RingdroidSelectActivity;
import com.nordefen.ringmk.task.CategoryTask;
import com.nordefen.ringmk.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the list's click handler, as the cursor binder for genre and playlist rows, and as the
 * listener whose CT_OnEnd receives the end of CategoryTask.
 */
public class CategoryActivity extends Activity 
  implements AdapterView.OnItemClickListener,SimpleCursorAdapter.ViewBinder,CategoryTask.Listener
{
  ListView        mCategoryListView = null;
  SimpleAdapter   mCategoryListArtistAdapter  = null;
  SimpleCursorAdapter mCategoryListAdapter = null;
  SimpleAdapter   mCategoryListFolderAdapter  = null;
  
  /**
   * Set in initList from the launching intent, defaulting to 40 when the key is absent; initList,
   * onItemClick and setViewValue all branch on it.
   */
  int             mCategoryCode;
  
  /**
   * References to CategoryTask's static lists, copied in onCreate or CT_OnEnd; each row map holds
   * a name key ("artist", "album" or "directory") plus "count".
   */
  ArrayList<HashMap<String, Object>> mArtistsList   = null;
  ArrayList<HashMap<String, Object>> mFoldersList   = null;
  
  SimpleAdapter   mCategoryListAlbumAdapter  = null;
  ArrayList<HashMap<String, Object>> mAlbumsList   = null;
  
  String mPressedPlaylistName = null;
  private CategoryTask mCategoryTask  = null;

  /**
   * One id shared by showDialog, dismissDialog and onCreateDialog for the loading dialog.
   */
  private final int DIALOG_PROGRESS = 0x0;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.category);
    
    // Requests an ad for the banner view as soon as the layout is set.
    MobclixAdView adview_banner = (MobclixAdView)findViewById(R.id.advertising_banner_view);
    adview_banner.getAd();

    setTitle(getString(R.string.title_library));
    
    //1. get all list view
    mCategoryListView = (ListView)findViewById(R.id.lv_category);
    //2. bind onItemClick listener
    mCategoryListView.setOnItemClickListener(this);
    
    //3. start query thread
    if(false == CategoryTask.bReady)
    {
      // The dialog stays up until CT_OnEnd dismisses it, copies the task's lists and calls
      // initList; until then the list has no adapter.
      showDialog(DIALOG_PROGRESS);
      //start category task to get information
      mCategoryTask = new CategoryTask(this);
      mCategoryTask.execute(this);
    }
    else
    {
      // Data loaded by an earlier run is reused, so no dialog is shown and the list is built
      // straight away.
      this.mArtistsList = CategoryTask.mArtistsList;
      this.mAlbumsList = CategoryTask.mAlbumsList;
      this.mFoldersList = CategoryTask.mFoldersList;
      initList();
    }    
  }

  @Override  
  protected void onSaveInstanceState(Bundle outState) { 
    
    Log.e("CategoryActivity", "onSaveInstanceState");
      
  }
  
  
  @Override  
  protected void onRestoreInstanceState(Bundle savedInstanceState) { 
  } 
  
  @Override  
  protected void onResume() {
    super.onResume();  
  }
  
  /**
   * Builds the adapter for mCategoryCode, sets the title and attaches the adapter. Nothing happens
   * when the intent carries no extras.
   */
  protected void initList()
  {
    Bundle extras = getIntent().getExtras();  
    if(extras != null)
    {
      mCategoryCode = extras.getInt("bundle_category_code",40);
      Log.e("CategoryActivity", "category is: " + mCategoryCode);
    
      Cursor dbCursor = null;

      // Artists: the "artist" and "count" values go to row_title and children_number. Each value
      // passes through Util.convertGBK, and returning true stops SimpleAdapter's own binding.
      if(mCategoryCode == 41)
      {
        String[] peoplesFrom={"artist","count"};  
        mTitle = new StringBuilder(" -> Artists");
        
        mCategoryListArtistAdapter = new SimpleAdapter(this,
                mArtistsList, // List<? extends Map<String, ?>> data,
                R.layout.category_row,
                peoplesFrom,   // from
                new int[] {R.id.row_title,R.id.children_number} //to
        );
        mCategoryListArtistAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
          
          @Override
          public boolean setViewValue(View view, Object data,
              String textRepresentation) {
            ((TextView)view).setText(Util.convertGBK(textRepresentation)); 
            return true;
          }});      
     
      }
      
      // Albums, bound like artists but keyed by "album".
      if(mCategoryCode == 42)
      {
        String[] Albumrow={"album","count"};  
        mTitle = new StringBuilder(" -> Albums");
        
        mCategoryListAlbumAdapter = new SimpleAdapter(this,
                mAlbumsList, // List<? extends Map<String, ?>> data,
                R.layout.category_row,
                Albumrow,   // from
                new int[] {R.id.row_title,R.id.children_number} //to
        );
        mCategoryListAlbumAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
          
          @Override
          public boolean setViewValue(View view, Object data,
              String textRepresentation) {
            ((TextView)view).setText(Util.convertGBK(textRepresentation)); 
            return true;
          }});      
      }    
      // Genres with a non-empty name, sorted by name. "name" maps to row_title and "_id" to
      // children_number, so setViewValue replaces the id with the genre's member count.
      if(mCategoryCode == 43)
      {
        StringBuilder mWhereGenre = new StringBuilder();
        mWhereGenre.append("name != ''");
        String whereclause = mWhereGenre.toString();
        String[] l_cols = new String[] {
            Audio.Genres._ID, Audio.Genres.NAME
        };
        String[] playlistRow = new String[]{"name", "_id"};
        Cursor dbMemeber = this.managedQuery(Audio.Genres.EXTERNAL_CONTENT_URI, l_cols,
            whereclause, null, Audio.Genres.NAME);
        dbCursor = dbMemeber;
        mTitle = new StringBuilder(" -> Genres");

        mCategoryListAdapter = new SimpleCursorAdapter(this, 
                  R.layout.category_row, 
                  dbMemeber, 
                  playlistRow, 
                  new int[] {R.id.row_title,R.id.children_number});
        mCategoryListAdapter.setViewBinder(this);
      }    
      
      // Folders, bound like artists but keyed by "directory".
      if(mCategoryCode == 44)
      {
        String[] Folderrow={"directory","count"};  
        mTitle = new StringBuilder(" -> Folders");
        
        mCategoryListFolderAdapter = new SimpleAdapter(this,
                mFoldersList, // List<? extends Map<String, ?>> data,
                R.layout.category_row,
                Folderrow,   // from
                new int[] {R.id.row_title,R.id.children_number} //to
        );
        mCategoryListFolderAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
          
          @Override
          public boolean setViewValue(View view, Object data,
              String textRepresentation) {
            ((TextView)view).setText(Util.convertGBK(textRepresentation)); 
            return true;
          }});
      }
      // Playlists, queried and bound the same way as genres, with "_id" turned into a member count
      // by setViewValue.
      if(mCategoryCode == 45)
      {
        StringBuilder mWherePlaylist = new StringBuilder();
        mWherePlaylist.append("name != ''");
        String whereclause1 = mWherePlaylist.toString();
        String[] p_cols = new String[] {
            Audio.Playlists._ID, Audio.Playlists.NAME
        };
        String[] playlistRow1 = new String[]{"name", "_id"};
        Cursor dbPlay = this.managedQuery(Audio.Playlists.EXTERNAL_CONTENT_URI, p_cols,
            whereclause1, null, Audio.Playlists.NAME);
        dbCursor = dbPlay;
        
        mTitle = new StringBuilder(" -> Playlists");

        mCategoryListAdapter = new SimpleCursorAdapter(this, 
                  R.layout.category_row, 
                  dbPlay, 
                  playlistRow1, 
                  new int[] {R.id.row_title,R.id.children_number});
        mCategoryListAdapter.setViewBinder(this);
      }
      
      
      // Prefixes the library title, giving for example the library title followed by " ->
      // Playlists".
      mTitle.insert(0, getString(R.string.title_library));
      
      setTitle(mTitle.toString());
      
      // Ties the genre or playlist cursor to the activity's lifecycle; list-based categories leave
      // dbCursor null.
      if(dbCursor != null)
        startManagingCursor(dbCursor);

      // Codes 41, 42 and 44 use their own SimpleAdapter; every other code, 43 and 45 included,
      // falls to the shared cursor adapter.
      if(mCategoryCode == 41 )
      {
        mCategoryListView.setAdapter(mCategoryListArtistAdapter);
      }
      else
        if(mCategoryCode == 42 )
        {
          mCategoryListView.setAdapter(mCategoryListAlbumAdapter);
        }
        else
        if(mCategoryCode == 44 )
        {
          mCategoryListView.setAdapter(mCategoryListFolderAdapter);
        }
        else
        {
          mCategoryListView.setAdapter(mCategoryListAdapter);
        }
    }
  }
  
  /**
   * Passes the category code, an int id and a title on to RingdroidSelectActivity.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
  {
    Intent myIntent = new Intent(this, RingdroidSelectActivity.class);

    long id = 0;
    String title = null;    
    if(mCategoryCode == 41)
    {
      // List-based rows have no numeric id, so 0 is sent and the name in the title is what
      // identifies the row.
      id = 0;//This ID is not id, it is name
      title = mArtistsList.get(position).get("artist").toString();
    }
    else
      if(mCategoryCode == 42)
      {
        id = 0;//This ID is not id, it is name
        title = mAlbumsList.get(position).get("album").toString();
      }
        else
        if(mCategoryCode == 44)
        {
          id = 0;//This ID is not id, it is name
          title = mFoldersList.get(position).get("directory").toString();
        }
      else
      {
        // getItem returns the cursor moved to that row. Columns 0 and 1 are _ID and NAME, in the
        // order of the query's projection.
        id = ((Cursor)mCategoryListAdapter.getItem(position)).getInt(0);
        title = ((Cursor)mCategoryListAdapter.getItem(position)).getString(1);
      }
      myIntent.putExtra("bundle_category_code",mCategoryCode);
      myIntent.putExtra("bundle_row_id",(int)id);
      myIntent.putExtra("bundle_row_title",title);
    startActivity(myIntent);
  }

  /**
   * Built in initList from the category suffix and then prefixed with the library title.
   */
  private StringBuilder mTitle = null;

  /**
   * Cursor binder for genres (43) and playlists (45). For the _ID column it queries that genre's
   * or playlist's members and shows the number of rows returned. For NAME it sets the converted
   * name. Both return true; any other column returns false.
   */
  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    TextView v = (TextView) view;
        
    // Both member queries pass this builder's text as the selection and only use the row count of
    // the result.
    StringBuilder mWherePlaylist = new StringBuilder();
    String[] Playlistrow={MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.Members.ARTIST_ID,MediaStore.Audio.Playlists.Members.ARTIST,MediaStore.Audio.Playlists.Members.ALBUM, };  
    // Every path in the loop body returns or breaks on its first pass, so moveToNext is never
    // reached and only the current row is bound.
    if(mCategoryCode == 43)
      do
      {
        int columnID = cursor.getColumnIndex(Audio.Genres._ID);
        if(columnID == columnIndex)// count
        {
          // The members URI is built from the "external" volume and this row's genre id. For
          // example, genre id 7 shows the number of rows returned for genre 7's members.
          Cursor dbGenreMemeber = this.getContentResolver().query(Audio.Genres.Members.getContentUri("external",cursor.getInt(columnID)), 
                                             Playlistrow,
                                             mWherePlaylist.toString(),
                                             null,
                                             null);
          int count = 0;
          if(dbGenreMemeber != null)
            count = dbGenreMemeber.getCount();
          v.setText(String.valueOf(count));
          dbGenreMemeber.close();
          dbGenreMemeber.deactivate();
          return true;
        }
        else
        {
          columnID = cursor.getColumnIndex(Audio.Genres.NAME);
          if(columnID == columnIndex)
          {
            v.setText(Util.convertGBK(cursor.getString(columnID)));
            return true;
          }
        }

        break;
      } while(cursor.moveToNext());
    
    // Same binding for playlists, counting each playlist's members by its _ID.
    if(mCategoryCode == 45)
      do
      {
        int columnID = cursor.getColumnIndex(Audio.Playlists._ID);
        if(columnID == columnIndex)// count
        {
          Cursor dbMemeber = this.getContentResolver().query(Audio.Playlists.Members.getContentUri("external",cursor.getInt(columnID)), 
                                             Playlistrow,
                                             mWherePlaylist.toString(),
                                             null,
                                             null);
          int count = 0;
          if(dbMemeber != null)
            count = dbMemeber.getCount();
          v.setText(String.valueOf(count));
          dbMemeber.close();
          dbMemeber.deactivate();
          return true;
        }
        else        
        {
          columnID = cursor.getColumnIndex(Audio.Playlists.NAME);
          if(columnID == columnIndex)
          {
            v.setText(Util.convertGBK(cursor.getString(columnID)));
            return true;
          }
        }
        break;
      } while(cursor.moveToNext());
  
    
    // Returning false leaves the column to SimpleCursorAdapter's default binding; this is also the
    // result for any code other than 43 or 45.
    return false;
  }

  @Override
  public void CT_OnBegin() {
  }

  @Override
  public void CT_OnCategoryReady() {
  }

  @Override
  public void CT_OnEnd(boolean bError) {
    // Closes the loading dialog, takes the lists the task filled and builds the list.
    dismissDialog(DIALOG_PROGRESS);
    
    this.mArtistsList = CategoryTask.mArtistsList;
    this.mAlbumsList = CategoryTask.mAlbumsList;
    this.mFoldersList = CategoryTask.mFoldersList;

    initList();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog dialog = null;
    switch (id) {
      case DIALOG_PROGRESS:
        // Indeterminate progress dialog; any other id yields null.
        dialog = ProgressDialog.show(this,
            "Category", "Reading data...",true);
        break;

      default:
        dialog = null;
    }
    return dialog;
  }

}
