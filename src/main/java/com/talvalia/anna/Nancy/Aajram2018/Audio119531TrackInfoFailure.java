/*
 * Closes dialog 3 and shows a long toast when track info can't be had, leaving trackInfoTask and
 * the track-info fields unchanged.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119531TrackInfoFailure implements Runnable {
    final Audio119531 owner;

    Audio119531TrackInfoFailure(Audio119531 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
