/*
 * load performs the GET with timeouts, a browser User-Agent and an optional Accept-Language,
 * returning the body bytes or null. loadString decodes those bytes with the charset named in the
 * Content-Type header, UTF-8 by default, and loadBitmap decodes them as an image.
 */
package com.nordefen.ringmk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Plain HTTP GETs that present themselves as a desktop browser. Every failure gives null.
 */
public class NetUtils {
  private static final String PC_AGENT =
      "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

  public static String loadStringAsPC(String url) {
    return loadString(url, null);
  }

  /** As loadStringAsPC, asking for the Chinese version of the page. */
  public static String loadStringAsPCZH(String url) {
    return loadString(url, "zh-CN");
  }

  public static Bitmap loadBitmap(String url) {
    byte[] data = load(url, null, null);
    // decodeByteArray also gives null when the bytes are not an image.
    return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
  }

  private static String loadString(String url, String language) {
    // A one-element array serves as an out parameter so load can hand back the content type beside
    // the body.
    String[] contentType = new String[1];
    byte[] data = load(url, language, contentType);
    if (data == null)
      return null;
    Charset charset = Charset.forName("UTF-8");
    if (contentType[0] != null) {
      // For "text/html; charset=\"gbk\"" the quotes are stripped and GBK is used; an unknown
      // charset name makes the whole call give null rather than falling back to UTF-8.
      for (String part : contentType[0].split(";")) {
        part = part.trim();
        if (part.toLowerCase().startsWith("charset=")) {
          try {
            charset = Charset.forName(part.substring(8).replace("\"", "").trim());
          } catch (RuntimeException e) {
            return null;
          }
        }
      }
    }
    return new String(data, charset);
  }

  /** The body of a 200 answer, its content type put in contentType[0]; null on any failure. */
  public static byte[] load(String url, String language, String[] contentType) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      // 15 s to connect and 30 s between reads; a timeout throws and so gives null.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("User-Agent", PC_AGENT);
      if (language != null)
        conn.setRequestProperty("Accept-Language", language);
      // Any status other than 200 gives null without reading a body.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        return null;
      if (contentType != null)
        contentType[0] = conn.getContentType();
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    } finally {
      // The connection is closed on every path, including the early returns and failures.
      if (conn != null)
        conn.disconnect();
    }
  }
}
