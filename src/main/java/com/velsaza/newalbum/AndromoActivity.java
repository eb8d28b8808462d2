package com.velsaza.newalbum;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. onCreate sets the subclass's content view and the action bar that
 * the theme supplies; once creation is done the subclass gets the toolbar colours, and the ad load
 * is posted to run after onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private final Handler adHandler = new Handler(Looper.getMainLooper());

	/**
	 * Loads the ads once, after onCreate has returned. Nothing runs when the activity is already
	 * finishing.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				onDelayedAdLoad();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// The theme has an action bar. A subclass without a toolbar hides it; the up arrow shows
		// only when a parent activity can be reached.
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		adHandler.post(delayedAdLoad);
	}

	/**
	 * Runs after the subclass's onCreate, so views it inflated there (such as stubs) exist when the
	 * toolbar colours arrive: the theme's colorPrimary, and the text colour of the toolbar theme or
	 * -1 when the theme names no toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int textColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			textColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
		}
		onToolbarSwatchReady(swatchColor, textColor);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Sets the subclass's layout with setContentView(int).
	 */
	protected abstract void setContentView();

	/**
	 * Sets the action bar title from a string resource. Nothing happens without an action bar.
	 */
	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setTitle(titleId);
		}
	}

	/**
	 * Subclasses inflate their own items and end here. The base adds no items of its own, so the
	 * inflater and the flag are not used; the menu is shown when the default handling shows it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once, after onCreate. The base loads no ads; subclasses load theirs here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Receives the toolbar colour and the toolbar's text colour; -1 means no colour.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/**
	 * False hides the theme's action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * True when the up arrow should lead to a parent activity.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * The activity class names, relative to the package, among which a parent is looked for.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * True for an activity that shows one item of a list. The base does not use it.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * True when the subclass colours the window itself. The base colours no window, so it does not
	 * use it.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The title and type the activity reports to analytics. This build has no analytics, so the base
	 * does not use them.
	 */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
