/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.widget.Toast;

final class Audio230009TrackInfoFailure implements Runnable
{
    final Audio230009 owner;

    Audio230009TrackInfoFailure(Audio230009 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
