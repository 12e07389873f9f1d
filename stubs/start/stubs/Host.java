package stubs;

import android.app.Application;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of a run under Robolectric: external storage mounted and the stand-ins of
 * stubs/ registered, as the start and the tests need them.
 */
public class Host {

  /** Mounts external storage and registers the media library, seeded from media.txt if asked. */
  public static MediaLibraryProvider installMediaLibrary(boolean seed) throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    MediaLibraryProvider provider =
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaLibraryProvider.AUTHORITY);
    if (seed) {
      Application app = RuntimeEnvironment.getApplication();
      MediaLibraryProvider.seed(app, Host.class.getResourceAsStream("/media.txt"));
    }
    return provider;
  }

  private static WebStandIn sWeb;

  /** Starts the web stand-in, answering from catalogue.txt, unless it runs already. */
  public static void startWeb() throws Exception {
    if (sWeb == null)
      sWeb = new WebStandIn(Host.class.getResourceAsStream("/catalogue.txt")).start();
  }

  public static void stopWeb() {
    if (sWeb != null)
      sWeb.stop();
    sWeb = null;
  }

  /** Gives Robolectric's MediaPlayer a two-minute track for any source, ready at once. */
  public static void installPlayer() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
  }
}
