package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad network's banner view. It is a plain empty View that layouts can inflate;
 * getAd() requests nothing, since no ad service is reached from here.
 */
public class MobclixAdView extends View {

  public MobclixAdView(Context context) {
    super(context);
  }

  public MobclixAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void getAd() {
  }
}
