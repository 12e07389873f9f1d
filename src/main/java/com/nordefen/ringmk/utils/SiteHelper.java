package com.nordefen.ringmk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the free-download site that the listings come from.
 */
public class SiteHelper {
  public static final String FREE_DOWNLOADS = "http://www.last.fm/music/+free-music-downloads";

  /** The free-download search for a keyword, the keyword URL-encoded. */
  public static String getSearchLink(String keyword) {
    try {
      return FREE_DOWNLOADS + "/search?q=" + URLEncoder.encode(keyword, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
