package com.nordefen.ringmk.task;

/**
 * One track row of a listing: its title, artist and the address of its MP3.
 */
public class SearchResult {
  public String mSong;
  public String mArtist;
  public String mSongURL;
}
