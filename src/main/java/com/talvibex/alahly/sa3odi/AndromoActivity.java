package com.talvibex.alahly.sa3odi;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, sets up the action bar with up navigation
 * when a parent screen is reachable, and reports the toolbar colours once the screen is built.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * A screen has a parent when it stands after the first entry of its class hierarchy.
	 */
	public static class ParentChecker {
		boolean isReachable(AndromoActivity activity, String theme) {
			String[] classNames = activity.getParentClassNamesArray();
			String className = activity.getClass().getName();
			// Entries are relative to the package. Index 0 is skipped, so the first screen in the
			// array never gets an up arrow.
			for (int i = 1; i < classNames.length; ++i) {
				if (className.equals(activity.getPackageName() + "." + classNames[i])) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses build their views here, before the action bar is shown or hidden.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The same condition guards the home item in onOptionsItemSelected, so the arrow
				// and its handling always agree.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// The colours are handed on after onCreate, once the subclass has built its views.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary),
						ThemeUtils.getPrimaryTextColor(ThemeUtils.getTextAppearance(AndromoActivity.this,
								ThemeUtils.getAttrResourceId(AndromoActivity.this, R.attr.toolbar_theme))));
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		// Adds no items of its own and returns the platform's default menu result.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen and returns to the one beneath it on the back stack, instead of
		// starting the parent anew.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing by default. It receives colorPrimary and the primary text colour of the toolbar
	 * theme.
	 */
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarText) {
	}

	/**
	 * Called in onCreate before the action bar is touched. It must set the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();
}
