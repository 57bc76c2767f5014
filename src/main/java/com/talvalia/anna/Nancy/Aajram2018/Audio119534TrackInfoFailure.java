/*
 * Closes dialog 3 and shows a long toast when track info can't be had; the task and track-info
 * fields stay as they were.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119534TrackInfoFailure implements Runnable {
    final Audio119534 owner;

    Audio119534TrackInfoFailure(Audio119534 audio119534) {
        this.owner = audio119534;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
