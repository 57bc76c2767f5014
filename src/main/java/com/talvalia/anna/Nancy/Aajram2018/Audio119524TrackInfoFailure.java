/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119524TrackInfoFailure implements Runnable {
	final Audio119524 owner;
	
	Audio119524TrackInfoFailure(Audio119524 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
			.show();
	}

} // class Audio119524TrackInfoFailure
