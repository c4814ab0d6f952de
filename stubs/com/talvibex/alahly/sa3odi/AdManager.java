/*
 * Plain stand-in for the ad service: there is no ad network here, so no banner is added and a
 * restart does nothing.
 */
package com.talvibex.alahly.sa3odi;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	static void addBanner(Activity activity, LinearLayout layout) {
	}

	static void onActivityRestart() {
	}
}
