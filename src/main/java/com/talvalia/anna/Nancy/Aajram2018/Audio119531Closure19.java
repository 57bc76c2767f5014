package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119531Closure19 implements Runnable {
    final Audio119531 nowPlaying;

    Audio119531Closure19(Audio119531 nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    @Override
    public final void run() {
        this.nowPlaying.removeDialog(3);
        Toast.makeText(this.nowPlaying, R.string.unable_to_get_track_info, 1).show();
    }
}
