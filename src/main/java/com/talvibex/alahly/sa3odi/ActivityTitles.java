package com.talvibex.alahly.sa3odi;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ComponentName;

/**
 * Looks up activity labels by the index of activity_000_classes.
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The label of the activity at index in activity_000_classes, or the app's name when the index
	 * is out of range or the activity is unknown.
	 */
	static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			try {
				// The array holds class names relative to the package, so the package name is
				// prefixed to form the full component name.
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				ActivityInfo info = context.getPackageManager().getActivityInfo(name, 0);
				return info.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown activity falls through to the app's name below.
				e.printStackTrace();
			}
		}
		return context.getString(R.string.app_name);
	}
}
