/*
 * Base for dashboard screens, where subclasses choose whether the action bar is hidden and whether
 * an ad is shown. On creation, an activity with a visible action bar finds its own position in the
 * list from getActivityNames() and stores it in activityIndex. After that the ad is placed if
 * wanted, and AdManager is told that the activity was created. The options menu adds an
 * always-visible share action. The share action opens a share chooser, and every other item goes
 * to MenuActionHandler before the superclass.
 */
package com.calvira.djsiulakimilakuoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

	protected abstract boolean shouldHideActionBar();
	protected abstract boolean showsAd();

	int activityIndex = -1;
	private ImageView contentImage;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// With the action bar hidden, the lookup below is skipped and activityIndex stays -1.
		if (shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (activityIndex == -1) {

			// determine the index of this activity among the listed activity names
			String[] activityNames = getActivityNames();
			// Matches the full class name against the package prefix plus each listed name, so
			// names {"A","B"} and class pkg.B give index 1, and no match leaves -1.
			String activityClassName = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int activityNameIndex = 0;
			for (String activityName : activityNames) {
				if (activityClassName.equals(packagePrefix + activityName)) {
					activityIndex = activityNameIndex;
					break;
				}
				activityNameIndex++;
			}
		}
		if (showsAd()){
			AdManager.showAdInLayout(this, findViewById(R.id.contentAdLayout));
		}

		// Runs on every creation, whether or not an ad is shown.
		AdManager.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Added after the XML menu is inflated, so the share action sits beside the inflated
		// items.
		MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (contentImage != null) {
			contentImage.setImageDrawable(null);
			contentImage.setBackgroundDrawable(null);
			contentImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			startActivity(StoreLinks.createShareIntent(this));
			return true;
		} else {
			// The superclass handles the item only when MenuActionHandler returns false.
			return MenuActionHandler.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}
}
