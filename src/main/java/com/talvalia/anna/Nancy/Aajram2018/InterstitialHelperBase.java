package com.talvalia.anna.Nancy.Aajram2018;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {

	private Runnable pendingCallback;
	boolean enabled = true;

	static Context appContext;
	static boolean awaitingCurrentItem;
	static boolean paused;
	static AudioItem currentItem;

	/**
	 * Registers the receiver that records the current item when playback pauses
	 */
	static void registerStateReceiver(Context context) {
		// The receiver is static, so this guard keeps one registration shared by every helper
		// however often it is called.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			// From API 33 the export flag can be passed; NOT_EXPORTED accepts only broadcasts sent
			// by this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				context.registerReceiver(stateReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters the playback state receiver if it is registered
	 */
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			// Unregistering a receiver this context does not hold throws. The field is cleared
			// anyway so a later register starts fresh.
			try {
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private static AudioServiceReceiver stateReceiver;

	/**
	 * Cleared after running, so a callback runs at most once even when several state hooks reach
	 * it.
	 */
	private void runPendingCallback() {
		if (pendingCallback != null) {
			pendingCallback.run();
			pendingCallback = null;
		}
	}

	protected abstract int getAdState();

	/**
	 * Try to show an ad and run the callback when done
	 * @param activity the currently running activity
	 * @param callback the callback to run when the ad closes or fails
	 * @return true if the ad was shown, false otherwise
	 */
	public final boolean show(Activity activity, Runnable callback) {
		// Overwrites any callback still pending from an earlier show(); that one never runs.
		pendingCallback = callback;
		// This state runs the callback before the ad is shown
		if (getAdState() == AdState.CALLBACK_BEFORE_SHOW) {
			runPendingCallback();
			AdManager.update();
		}
		// With CALLBACK_BEFORE_SHOW the callback is already null here, so the run below does
		// nothing.
		boolean shown = tryShow(activity);
		// Run the callback now if the ad was not shown or the state asks for it right after showing
		if (!shown || getAdState() == AdState.CALLBACK_AFTER_SHOW) {
			runPendingCallback();
			AdManager.update();
		}
		return shown;
	}

	protected abstract boolean canShowAd(Activity activity);

	protected abstract boolean isAdLoaded();

	/**
	 * Shows the ad.
	 * @param activity the currently running activity
	 * @return true if the ad was shown, false otherwise
	 */
	protected abstract boolean tryShow(Activity activity);

	protected void onAdShown(Activity activity) {
	}

	/**
	 * Needs to be called by subclasses when the ad closes
	 */
	protected final void onAdClosedState() {
		if (getAdState() == AdState.CALLBACK_ON_CLOSE || getAdState() == AdState.CALLBACK_ON_CLOSE_OR_FAIL) {
			runPendingCallback();
		}
		AdManager.update();
	}

	/**
	 * Needs to be called by subclasses when the ad fails to show
	 */
	protected final void onAdFailedState() {
		// With plain CALLBACK_ON_CLOSE a failure leaves the callback pending until the next show()
		// replaces it.
		if (getAdState() == AdState.CALLBACK_ON_CLOSE_OR_FAIL) {
			runPendingCallback();
		}
		AdManager.update();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts with another action, no state extra, or a state name that is not a
			// PlaybackState constant.
			if (intent == null || !"com.talvalia.anna.Nancy.Aajram2018.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
			String stateString = intent.getStringExtra("com.talvalia.anna.Nancy.Aajram2018.extra.STATE");
			if (stateString == null) {
				return;
			}
			AudioService.PlaybackState state;
			try {
				state = AudioService.PlaybackState.valueOf(stateString);
			}
			catch (IllegalArgumentException e) {
				return;
			}
			switch (state) {
				case Paused:
					// Only the first pause after the flag is set records the item, which may be
					// null.
					if (InterstitialHelperBase.awaitingCurrentItem) {
						AudioItem item;
						try {
							// On a parcel read error the flag stays set, so the next pause tries
							// again.
							item = intent.getParcelableExtra("com.talvalia.anna.Nancy.Aajram2018.extra.CURRENT_ITEM");
						}
						catch (RuntimeException e) {
							return;
						}
						InterstitialHelperBase.currentItem = item;
						InterstitialHelperBase.awaitingCurrentItem = false;
					}
					break;
			}
		}
	}
}
