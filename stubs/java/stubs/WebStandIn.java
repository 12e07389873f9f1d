/*
 * Answers each proxied http request from catalogue rows read once into memory, choosing a handler
 * in handle by the Host header and path. Every handler builds its whole body in memory and writes
 * it through send, and handle closes the exchange even when a handler throws. start must run
 * before any request, and the proxy properties it sets hold for every http connection in the JVM
 * until they are changed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web sites that the app reads: an HTTP server on a loopback port that the JVM's
 * proxy settings point every http address at. Every answer is computed from the catalogue data
 * file (one track a line: id|title|artist|album|tags|charts|seconds|lyrics, lyric lines split by
 * "/"):
 * - www.last.fm/music/+free-music-downloads[/tag][?page=N] and .../search?q=keyword: the
 *   free-download listing, PAGE_SIZE rows a page, with a next-page link while more follow;
 * - music.sogou.com/song/NAME[_N].html: the chart NAME, GBK-encoded, in catalogue order;
 * - music.sogou.com/track/ID.html: a song page with lyrics, album cover and the album's tracks;
 * - ws.audioscrobbler.com/2.0/?method=album.getinfo|artist.getimages: image links (400 when the
 *   album or artist is unknown), and userserve-ak.last.fm/serve/...: those images as small PNGs;
 * - freedownloads.last.fm/download/ID/...: the track's MP3, silent, of the track's length.
 * Anything else gets 404.
 */
public class WebStandIn {
  public static final int PAGE_SIZE = 20;

  private final List<String[]> mTracks = new ArrayList<String[]>();
  private HttpServer mServer;

  public WebStandIn(InputStream catalogue) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(catalogue, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null;)
      if (line.length() > 0)
        mTracks.add(line.split("\\|"));
  }

  /** Starts the server on a free loopback port and points http.proxyHost and http.proxyPort at it. */
  public WebStandIn start() throws IOException {
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    return this;
  }

  public void stop() {
    mServer.stop(0);
  }

  /** The address of a track's song page. */
  public static String songPage(String id) {
    return "http://music.sogou.com/track/" + id + ".html";
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      URI uri = exchange.getRequestURI();
      String host = exchange.getRequestHeaders().getFirst("Host");
      if (host == null)
        host = uri.getHost();
      host = host.replaceFirst(":\\d+$", "");
      Map<String, String> query = query(uri.getRawQuery());
      String path = uri.getPath();
      if (host.equals("www.last.fm") && path.startsWith("/music/+free-music-downloads"))
        freeDownloads(exchange, path, query);
      else if (host.equals("music.sogou.com") && path.matches("/song/\\w+\\.html"))
        chart(exchange, path.substring(6, path.length() - 5).replaceFirst("_\\d+$", ""));
      else if (host.equals("music.sogou.com") && path.matches("/track/\\d+\\.html"))
        songPage(exchange, track(path.substring(7, path.length() - 5)));
      else if (host.equals("ws.audioscrobbler.com"))
        webService(exchange, query);
      else if (host.equals("userserve-ak.last.fm") && path.startsWith("/serve/"))
        send(exchange, 200, "image/png", png(path.contains("/album/") ? Color.BLUE : Color.ORANGE));
      else if (host.equals("freedownloads.last.fm") && path.startsWith("/download/"))
        mp3(exchange, track(path.split("/")[2]));
      else
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> map = new HashMap<String, String>();
    if (raw != null)
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0)
          map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    return map;
  }

  private String[] track(String id) {
    for (String[] t : mTracks)
      if (t[0].equals(id))
        return t;
    return null;
  }

  private static String slug(String name) {
    return name.replaceAll("[^\\p{L}\\p{N}]+", "-");
  }

  /** Escapes the characters that HTML needs escaped; the pages are UTF-8, so the rest stays. */
  private static String html(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Listing text, which the app URL-decodes and then HTML-unescapes. */
  private static String listed(String text) throws IOException {
    return html(URLEncoder.encode(text, "UTF-8"));
  }

  private void freeDownloads(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
    String rest = path.substring("/music/+free-music-downloads".length()).replaceFirst("^/", "");
    boolean search = rest.equals("search");
    String keyword = search && query.containsKey("q") ? query.get("q").toLowerCase() : "";
    List<String[]> rows = new ArrayList<String[]>();
    for (String[] t : mTracks) {
      boolean match = search ? keyword.length() > 0 && (t[1].toLowerCase().contains(keyword)
          || t[2].toLowerCase().contains(keyword)) : rest.isEmpty() || Arrays.asList(t[4].split(",")).contains(rest);
      if (match)
        rows.add(t);
    }
    int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
    StringBuilder b = new StringBuilder("<html><body><h1>Free downloads</h1>\n<ul id=\"freeTracks\" odd=\"1\">\n");
    for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
      String[] t = rows.get(i);
      String mp3 = "http://freedownloads.last.fm/download/" + t[0] + "/" + slug(t[1]) + ".mp3";
      b.append("<li class=\"freeTrack\" data-track-id=\"").append(t[0]).append("\">")
          .append("<a class=\"lfmButton lfmBigButton lfmFreeDownloadButton\" href=\"").append(mp3)
          .append("\">Free download</a>\n<a href=\"/music/").append(slug(t[2])).append("\"><img src=\"\" /></a>\n")
          .append("<a rel=\"nofollow\" href=\"").append(mp3).append("\">Play</a>\n")
          .append("<a href=\"/music/").append(slug(t[2])).append("/_/").append(slug(t[1]))
          .append("\" class=\"trackTitle\">").append(listed(t[1])).append("</a>\n")
          .append("<span class=\"byline\">by</span>\n<a href=\"/music/").append(slug(t[2]))
          .append("\" class=\"trackArtist\">").append(listed(t[2])).append("</a>\n")
          .append("<p class=\"stats\">").append(t[6]).append(" seconds</p></li>\n");
    }
    b.append("</ul>\n");
    if (page * PAGE_SIZE < rows.size()) {
      String base = exchange.getRequestURI().getRawPath() + "?"
          + (search ? "q=" + URLEncoder.encode(keyword, "UTF-8") + "&" : "");
      b.append("<div class=\"pagination\"><a href=\"").append(base).append("page=").append(page + 1)
          .append("\" class=\"nextlink\">Next</a></div>\n");
    }
    b.append("</body></html>");
    send(exchange, 200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Unlike a paginated chart on the live site, the _N page suffix was dropped in handle, so every
   * page of a chart lists all its tracks, ranked from 1 in catalogue order.
   */
  private void chart(HttpExchange exchange, String name) throws IOException {
    StringBuilder b = new StringBuilder("<html><head><meta charset=\"gbk\"></head><body><table class=\"chart\">\n");
    int rank = 0;
    for (String[] t : mTracks)
      if (Arrays.asList(t[5].split(",")).contains(name))
        b.append("<tr class=\"song\"><td class=\"rank\">").append(++rank).append("</td><td class=\"songname\">")
            .append("<a href=\"").append(songPage(t[0])).append("\">").append(t[1])
            .append("</a></td><td class=\"singer\">").append(t[2]).append("</td></tr>\n");
    if (rank == 0) {
      send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    b.append("</table></body></html>");
    send(exchange, 200, "text/html; charset=GBK", b.toString().getBytes(Charset.forName("GBK")));
  }

  private void songPage(HttpExchange exchange, String[] t) throws IOException {
    if (t == null) {
      send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    StringBuilder b = new StringBuilder("<html><body><h1>").append(html(t[1])).append("</h1>\n")
        .append("<div class=\"photobox\"><a href=\"#\"><img src=\"http://userserve-ak.last.fm/serve/album/")
        .append(slug(t[3])).append(".png\" /></a></div>\n<div class=\"lyrbox\">")
        .append(html(t[7]).replace("/", "<br>")).append("</div>\n<table class=\"songlist\">\n")
        .append("<tr><th>No.</th><th>Title</th></tr>\n");
    int n = 0;
    for (String[] other : mTracks)
      if (other[3].equals(t[3]))
        b.append("<tr><td>").append(++n).append("</td><td><input type=\"hidden\" s=\"").append(html(other[1]))
            .append("\" />").append(html(other[1])).append("</td></tr>\n");
    b.append("</table></body></html>");
    send(exchange, 200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Any api_key or other parameter is ignored here, while the Last.fm API refuses calls that lack
   * a valid key.
   */
  private void webService(HttpExchange exchange, Map<String, String> query) throws IOException {
    String method = query.get("method");
    String artist = query.get("artist");
    String album = query.get("album");
    String xml = null;
    for (String[] t : mTracks) {
      if ("album.getinfo".equals(method) && t[2].equals(artist) && t[3].equals(album))
        xml = "<lfm status=\"ok\"><album><name>" + html(album) + "</name>\n<image size=\"large\">"
            + "http://userserve-ak.last.fm/serve/album/small-" + slug(album) + ".png</image>\n"
            + "<image size=\"extralarge\">http://userserve-ak.last.fm/serve/album/" + slug(album)
            + ".png</image></album></lfm>";
      if ("artist.getimages".equals(method) && t[2].equals(artist))
        xml = "<lfm status=\"ok\"><images><image><sizes><size name=\"original\">http://userserve-ak.last.fm/"
            + "serve/artist/big-" + slug(artist) + ".png</size>\n<size name=\"extralarge\" width=\"252\">"
            + "http://userserve-ak.last.fm/serve/artist/" + slug(artist) + ".png</size></sizes></image></images></lfm>";
    }
    if (xml == null)
      send(exchange, 400, "text/xml", "<lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>"
          .getBytes(StandardCharsets.UTF_8));
    else
      send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
  }

  private void mp3(HttpExchange exchange, String[] t) throws IOException {
    if (t == null) {
      send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The live download holds the track's audio, but this one is silence of ceil(seconds /
    // (1152/44100)) frames, so 180 seconds gives 6891 frames of 417 bytes.
    SilentMp3.write(out, Integer.parseInt(t[6]));
    send(exchange, 200, "audio/mpeg", out.toByteArray());
  }

  /**
   * Real cover and artist images are pictures, but here every image path gets the same 16 by 16
   * square of one colour, whatever size or name it asks for.
   */
  private static byte[] png(Color color) throws IOException {
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++)
      for (int y = 0; y < 16; y++)
        image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
