package com.nordefen.ringmk.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/**
 * The start, doing the host's part: under Robolectric it asks the package manager for the
 * launcher intent, launches that activity the way Android does, with the stand-ins of stubs/ in
 * place, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(AppStart.class);
    for (org.junit.runner.notification.Failure failure : result.getFailures())
      System.out.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    Host.installMediaLibrary(true);
    Host.installPlayer();
    Host.startWeb();
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> screen =
        (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
    System.out.println("Screen: " + activity.getTitle());
    print(activity.getWindow().getDecorView());
    Host.stopWeb();
  }

  private static void print(View view) {
    if (view instanceof Button && view.getVisibility() == View.VISIBLE)
      System.out.println("  [" + ((Button) view).getText() + "]");
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i));
  }
}
