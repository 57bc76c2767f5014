package com.talvalia.anna.Nancy.Aajram2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies AUDIO_ITEM (an asset under
 * AUDIO_FOLDER, a file or a URL) into the shared Ringtones, Notifications or Alarms folder as a
 * MediaStore entry of that kind of sound, makes it the default for RINGTONE_TYPE and broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.talvalia.anna.Nancy.Aajram2018.SetRingtoneService.";
	private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";
	private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Any type other than alarm or notification goes to the Ringtones folder.
		final int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String directory = ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The source is opened first, so a track that can't be opened fails before anything is
		// written to shared storage.
		try (InputStream in = open(item, folder)) {
			// the decoded last segment of a URL may hold a '/': only its last name is the file's
			final String name = new File(Uri.parse(item.uri).getLastPathSegment()).getName();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The extension is the text after the last '.', or the whole name when there is none;
			// an unknown extension gives a null MIME type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			Uri soundUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// scoped storage: the MediaStore places the file in the shared folder and opens it for writing
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
					copy(in, out);
				}
			} else {
				// Before Q the file is written straight to the public folder, and its path is then
				// registered through DATA.
				final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// When the MediaStore won't take the entry, the file's own URI becomes the
				// default.
				if (soundUri == null) {
					soundUri = Uri.fromFile(file);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
			sendBroadcast(new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
		} catch (IOException | RuntimeException e) {
			sendBroadcast(new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(ERROR_MESSAGE, e.toString()));
		}
	}

	/** The track's bytes: the asset under the playlist's folder, the URL or the file it names. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder reads the asset from the assets root.
			return getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		// Any uri that isn't http or https is read as a file path.
		if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
	}
}
