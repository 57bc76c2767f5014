package com.talvalia.anna.Nancy.Aajram2018;

/**
 * When an interstitial ad runs the callback it was shown with (InterstitialHelperBase.getAdState()).
 */
public final class AdState {

	/** Before the ad is shown */
	public static final int CALLBACK_BEFORE_SHOW = 0;

	/** Right after the ad is shown */
	public static final int CALLBACK_AFTER_SHOW = 1;

	/** When the ad closes */
	public static final int CALLBACK_ON_CLOSE = 2;

	/** When the ad closes or fails to show */
	public static final int CALLBACK_ON_CLOSE_OR_FAIL = 3;

	private AdState() {
	}
}
