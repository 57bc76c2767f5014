package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Intent;

import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.IntentKey;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver in the FILENAME file and broadcasts LOADED with it (a file never
 * saved holds an empty cache), or CANCELLED when the service was stopped first, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.player.Nancy.Aajram2018.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(IntentKey.FILENAME);
        AudioCacheMap map = null;
        String event = "LOADED";
        if (stopped) {
            event = "CANCELLED";
        } else if (!getFileStreamPath(file).exists()) {
            map = new AudioCacheMap();
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                map = new AudioCacheMap(in);
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        final Intent messageIntent = new Intent(BROADCAST + event);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FILENAME, file);
        messageIntent.putExtra(IntentKey.AUDIO_CACHE, map);
        sendBroadcast(messageIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
