/*
 * Writes the parcelled map's binary record into the named private file and broadcasts the outcome
 * with only the file name attached. IntentService handles one request at a time on a worker
 * thread, while onDestroy runs on the main thread, hence the volatile stopped flag.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Intent;

import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.IntentKey;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's private storage and broadcasts
 * SAVED, or CANCELLED when the service was stopped first, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.example.player.Nancy.Aajram2018.AudioCacheSaver.broadcast.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(IntentKey.FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(IntentKey.AUDIO_CACHE);
        String event = "SAVED";
        if (stopped) {
            event = "CANCELLED";
        } else {
            // MODE_PRIVATE replaces any earlier contents; closing the buffered stream flushes it,
            // and a failure there also yields ERROR.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
                map.write(out);
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        final Intent messageIntent = new Intent(BROADCAST + event);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILENAME, file);
        sendBroadcast(messageIntent);
    }

    @Override
    public void onDestroy() {
        // The flag is checked only before the file is opened, so a write already under way
        // finishes.
        stopped = true;
        super.onDestroy();
    }
}
