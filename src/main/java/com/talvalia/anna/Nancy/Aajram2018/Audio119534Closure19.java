package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio119534Closure19 implements Runnable {
    final Audio119534 this_;

    Audio119534Closure19(Audio119534 audio119534) {
        this.this_ = audio119534;
    }

    @Override
    public final void run() {
        this.this_.removeDialog(3);
        Toast.makeText(this.this_, R.string.unable_to_get_track_info, 1).show();
    }
}
