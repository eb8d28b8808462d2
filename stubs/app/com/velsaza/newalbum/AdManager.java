package com.velsaza.newalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and makes no
 * network calls. The ad layout is left empty and hidden.
 */
final class AdManager {

	private AdManager() {
	}

	/**
	 * Shows no banner: removes whatever the layout holds and hides it. A null layout is ignored.
	 */
	static void loadBanner(Activity activity, LinearLayout adLayout) {
		if (null != adLayout) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * No ads were loaded, so there is nothing to resume.
	 */
	static void resumeAds() {
	}
}
