package com.calvira.djsiulakimilakuoffline;

/**
 * The app's launcher: the dashboard with its action bar and ad layout.
 */
public class MainDashboardActivity extends DashboardActivity {
	/**
	 * The launcher keeps its action bar and shows the ad layout.
	 */
	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean showsAd() {
		return true;
	}
}
