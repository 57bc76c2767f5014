/*
 * Downloads one URL to one file per request on IntentService's worker thread, broadcasting
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI. Cancelling works
 * across threads: onStartCommand, on the main thread, marks a CANCEL's URL in the shared set at
 * once, the copy loop of a running download polls that set, and the CANCEL request itself,
 * reaching onHandleIntent in queue order, clears the mark.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.Intent;

import com.talvalia.anna.Nancy.Aajram2018.AudioCacheService.IntentKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts how it went.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.player.Nancy.Aajram2018.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.player.Nancy.Aajram2018.FileDownloader.broadcast.";

    /**
     * URLs whose download is to stop: a CANCEL marks its URL on arrival and is handled after the downloads
     * queued before it, so the mark lasts until they have gone.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Marked before the request is queued, so a download of this URL that is already
            // running stops at its next read.
            cancelled.add(intent.getStringExtra(IntentKey.FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(IntentKey.FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removed only once every request queued ahead has run, so each of those for this URL
            // is cancelled too, while later requests for it download normally.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(IntentKey.TO_PATH);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(IntentKey.UNACCEPTABLE_MIME_TYPES);
        final File file = new File(toPath);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                final String accept = intent.getStringExtra(IntentKey.ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                final String type = connection.getContentType();
                // Compares the bare lowercase media type: "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg". getContentType opens the connection, so this check happens before
                // any file is created.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    sendBroadcast(message("ERROR", fromUri).putExtra(IntentKey.ERROR_MESSAGE, "Unacceptable content type: " + type));
                    return;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    sendBroadcast(message("DOWNLOADING", fromUri).putExtra(IntentKey.TO_PATH, toPath));
                    final byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // Checked after each read and before its write, so a cancelled download
                        // stops with at most one more buffer read.
                        if (cancelled.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Drops the partly written file so no half download stays at TO_PATH.
            file.delete();
            sendBroadcast(message("ERROR", fromUri).putExtra(IntentKey.ERROR_MESSAGE, e.toString()));
            return;
        }
        // Also catches a cancel that came after the last read, when the loop ended normally: the
        // complete file is deleted all the same.
        if (cancelled.contains(fromUri)) {
            file.delete();
            sendBroadcast(message("CANCELLED", fromUri));
            return;
        }
        // AUTOPLAY is echoed from the request, false when absent.
        sendBroadcast(message("DOWNLOADED", fromUri)
                .putExtra(IntentKey.TO_PATH, toPath)
                .putExtra(IntentKey.AUTOPLAY, intent.getBooleanExtra(IntentKey.AUTOPLAY, false)));
    }

    private static Intent message(String event, String fromUri) {
        final Intent messageIntent = new Intent(BROADCAST + event);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(IntentKey.FROM_URI, fromUri);
        return messageIntent;
    }
}
