package com.nordefen.ringmk;

import android.app.Activity;

import com.mobclix.android.sdk.MobclixAdView;

/**
 * Starts the advertising banner of a screen whose layout holds R.id.advertising_banner_view.
 */
public class AdsView
{
	public static void createAdWhirl(Activity activity)
	{
		MobclixAdView adview_banner = (MobclixAdView) activity.findViewById(R.id.advertising_banner_view);
		adview_banner.getAd();
	}
}
