/*
 * Stand-in for Google's ad service (Google Play Services ads), which this build cannot use. It
 * makes no network calls and shows no ad: a loaded ad is a plain grey placeholder box.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the placeholder box where the ad would be.
	 */
	public void loadAd(AdRequest adRequest) {
		// This stub only shows grey, whereas the real AdView requests and shows an ad.
		setBackgroundColor(Color.LTGRAY);
	}
}
