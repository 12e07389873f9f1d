package com.nordefen.ringmk.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;

import com.nordefen.ringmk.utils.LastFMHelper;
import com.nordefen.ringmk.utils.NetUtils;

/**
 * Fetches one image for an artist and album in the background, trying the album cover first and
 * the artist image second. At most one bitmap is published, with a reflection added. The result is
 * 1 when an image was published and 0 otherwise.
 */
public class AlbumArtTask extends AsyncTask<String, Bitmap, Integer> {

  /**
   * Static, so every instance shares it, and the most recently constructed task's context sets it
   * for all of them.
   */
  private static float mScale;

  public AlbumArtTask(Context ctx, AlbumArtTask.Listener l) {
    mListener = l;
    mScale = ctx.getResources().getDisplayMetrics().density;
  }

  @Override
  protected Integer doInBackground(String... params) {
    // params[0] is the artist and params[1] is the album. Both must be present.
    String artist = params[0];
    String album = params[1];

    ///////////////////////////////////////
    // get album art
    ///////////////////////////////////////
    String albumURL = LastFMHelper.getAlbumInfoURL(artist, album);
    String albumInfo = NetUtils.loadStringAsPC(albumURL);
    String albumArtLink = parseLargeAlbumArtLink(albumInfo);
    if (albumArtLink != null) {
      Bitmap albumArt = NetUtils.loadBitmap(albumArtLink);
      if (albumArt != null) {
        publishProgress(createReflectedImage(albumArt));
        // Returning here skips the artist image lookup entirely.
        return 1;
      }
    }

    ///////////////////////////////////////
    // get artist art
    ///////////////////////////////////////
    String artistURL = LastFMHelper.getArtistImageURL(artist);
    String artistInfo = NetUtils.loadStringAsPC(artistURL);
    String artistImageLink = parseArtistImageLink(artistInfo);
    if (artistImageLink != null) {
      Bitmap artistImage = NetUtils.loadBitmap(artistImageLink);
      if (artistImage != null) {
        publishProgress(createReflectedImage(artistImage));
        return 1;
      }
    }
    return 0;
  }

  private static String parseLargeAlbumArtLink(String albumInfo) {
    String link = null;
    if (albumInfo != null) {
      // Takes the text between the extralarge attribute's closing quote-bracket and "</image>",
      // trimmed. It is null when the response or either marker is missing.
      link = LastfmChartTask.getRangeText(albumInfo, "extralarge\">", "</image>");
      if (link != null) {
        link = link.trim();
      }
    }
    return link;
  }

  private static String parseArtistImageLink(String artistInfo) {
    String link = null;
    if (artistInfo != null) {
      // Two steps: first cut from the "extralarge" attribute up to "/size>", then take the text
      // between the first ">" and the next "<" inside that piece.
      String rangeXML = LastfmChartTask.getRangeText(artistInfo, "\"extralarge\"", "/size>");
      if (rangeXML != null) {
        link = LastfmChartTask.getRangeText(rangeXML, ">", "<");
        if (link != null) {
          link = link.trim();
        }
      }
    }
    return link;
  }

  /**
   * Scales by density, then appends a 4-pixel gap and a flipped, fading copy of the image's bottom
   * quarter. For example, a 300x300 source at density 2.0 becomes 600x600, and the result is 600
   * wide by 750 tall (600 + 600/4).
   */
  private static Bitmap createReflectedImage(Bitmap originalImage) {
    // Scale the bitmap to the screen density
    final int REFLECTION_GAP = 4;
    Bitmap newImage = originalImage;
    try {
      newImage =
          Bitmap.createScaledBitmap(originalImage, (int) (originalImage.getWidth() * mScale),
              (int) (originalImage.getHeight() * mScale), true);
    } catch (Exception e) {
      // If scaling throws, the unscaled source is returned with no reflection.
      return originalImage;
    }
    int width = newImage.getWidth();
    int height = newImage.getHeight();

    // This will not scale but will flip on the Y axis
    Matrix matrix = new Matrix();
    matrix.preScale(1, -1);

    // Create a Bitmap with the flip matrix applied to it.
    // Take the bottom quarter of the image, so the mirror meets its lower edge.
    Bitmap reflectionImage = Bitmap.createBitmap(newImage, 0, height - height / 4, width, height / 4, matrix, false);

    // Create a new bitmap with same width but taller to fit reflection
    Bitmap bitmapWithReflection;
    try {
      bitmapWithReflection = Bitmap.createBitmap(width, (height / 4) + height, Bitmap.Config.ARGB_8888);
    } catch (Exception e) {
      // If allocating the taller bitmap throws, the scaled image is returned with no reflection.
      return newImage;
    }

    // Create a new Canvas with the bitmap that's big enough for the image plus the reflection
    Canvas canvas = new Canvas(bitmapWithReflection);
    // Draw in the original image
    canvas.drawBitmap(newImage, 0, 0, null);
    Paint deafaultPaint = new Paint();
    // A default Paint is opaque black, so the gap below the image becomes a black band.
    canvas.drawRect(0, height, width, height + REFLECTION_GAP, deafaultPaint);
    // Draw in the reflection
    canvas.drawBitmap(reflectionImage, 0, height + REFLECTION_GAP, null);
    // Create a shader that is a linear gradient that covers the reflection
    Paint paint = new Paint();
    // Alpha runs from 0x70 at the image's bottom edge to fully transparent. Under DST_IN it
    // multiplies the alpha of the gap and reflection already drawn, so they fade out downward.
    LinearGradient shader =
        new LinearGradient(0, newImage.getHeight(), 0, bitmapWithReflection.getHeight() + REFLECTION_GAP, 0x70FFFFFF,
            0x00FFFFFF, Shader.TileMode.CLAMP);
    // Set the paint to use this shader (linear gradient)
    paint.setShader(shader);
    // Set the Transfer mode to be porter duff and destination in
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    // Draw a rectangle using the paint with our linear gradient
    canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + REFLECTION_GAP, paint);
    return bitmapWithReflection;
  }

  @Override
  protected void onPreExecute() {
    if (mListener != null)
      mListener.AAT_OnBegin();
  }

  @Override
  protected void onProgressUpdate(Bitmap... albumArts) {
    if (mListener != null)
      mListener.AAT_OnReady(albumArts[0]);
  }

  @Override
  protected void onPostExecute(Integer result) {
    if (mListener != null)
      mListener.AAT_OnFinished(result != 1);
  }

  @Override
  protected void onCancelled() {
    // With the listener cleared, any progress updates still queued reach no one.
    mListener = null;
  }

  public static interface Listener {
    void AAT_OnBegin();

    void AAT_OnReady(Bitmap albumArt);

    void AAT_OnFinished(boolean isException);
  }

  private Listener mListener = null;
}
