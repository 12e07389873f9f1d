/*
 * Builds Last.fm web service request addresses for album info and artist images, with artist and
 * album URL-encoded as UTF-8 and null taken as empty.
 */
package com.nordefen.ringmk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the Last.fm web service calls whose XML AlbumArtTask reads.
 */
public class LastFMHelper {
  private static final String WS = "http://ws.audioscrobbler.com/2.0/?method=";

  public static String getAlbumInfoURL(String artist, String album) {
    return WS + "album.getinfo&artist=" + encode(artist) + "&album=" + encode(album);
  }

  public static String getArtistImageURL(String artist) {
    return WS + "artist.getimages&artist=" + encode(artist);
  }

  private static String encode(String text) {
    try {
      // Spaces become "+" and other reserved characters percent codes, e.g. "Guns N' Roses" gives
      // "Guns+N%27+Roses".
      return URLEncoder.encode(text == null ? "" : text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this path is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
