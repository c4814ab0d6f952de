package com.talvibex.alahly.sa3odi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the current theme points at, or 0 when it is not set.
	 */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With false, a reference stays unresolved, so data holds the resource id the attribute
		// names rather than what that resource resolves to.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	static int getAttrColor(Context context, int attr) {
		// Reads from the context's current theme. The array must be recycled, and 0 comes back
		// when the theme sets no colour.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The context as it looks under the given theme overlay, for reading its text colours.
	 */
	static Context getTextAppearance(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or fallback when the theme has none.
	 */
	static int getSecondaryTextColor(Context themed, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
