package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119517Closure19 implements Runnable {
	final Audio119517 activity;
	
	Audio119517Closure19(Audio119517 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
			.show();
	}

} // class Audio119517Closure19
