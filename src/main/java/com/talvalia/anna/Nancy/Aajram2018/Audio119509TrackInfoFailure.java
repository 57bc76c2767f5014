/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119509TrackInfoFailure implements Runnable
{
	final Audio119509 owner;

	Audio119509TrackInfoFailure(Audio119509 audio) { this.owner = audio; }

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
