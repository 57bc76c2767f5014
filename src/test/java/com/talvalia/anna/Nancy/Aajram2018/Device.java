package com.talvalia.anna.Nancy.Aajram2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device and network the app runs on under Robolectric: binds and runs its services as Android would,
 * plays every source for three seconds, and serves the screens' online files on localhost:8765
 * (each XSPF playlist onlineTracks remote tracks, and the live stream's SHOUTcast status page).
 */
class Device implements AutoCloseable {
	/**
	 * AudioScreenTest's live-stream test expects the numbers 12 and 9 and the text after the last
	 * comma from this line.
	 */
	static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Nancy Ajram - Live</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	/**
	 * The handler reads this field per request, so changing it before a refresh changes how many
	 * tracks the next download yields. At 2, the tracks are remote1.mp3 "Online 1" and remote2.mp3
	 * "Online 2".
	 */
	int onlineTracks = 2;
	private final HttpServer server;

	Device() throws Exception {
		Intent bind = new Intent("com.talvalia.anna.Nancy.Aajram2018.audio.action.START", null, app, AudioService.class);
		audioService = Robolectric.buildService(AudioService.class, bind).create().get();
		// After this registration, a bindService from any screen to AudioService connects to this
		// instance and not to a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(bind));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// AsyncTasks run on the calling thread at once, so their results are in place when run()
		// idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The port is fixed because the screens' tests expect URLs on localhost:8765. A second
		// Device cannot start until close() has stopped the first one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			StringBuilder body = new StringBuilder(path.equals("/7.html") ? STATUS_PAGE
				: "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><creator>Nancy Ajram</creator><trackList>");
			for (int i = 1; !path.equals("/7.html") && i <= onlineTracks; i++) {
				body.append("<track><location>http://localhost:8765/remote" + i + ".mp3</location><title>Online " + i + "</title></track>");
			}
			body.append(path.equals("/7.html") ? "" : "</trackList></playlist>");
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** Runs what the app has started until nothing is left to do. */
	void run() throws Exception {
		// onHandleIntent is protected, so it is reached by reflection so that it can run
		// synchronously.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (;;) {
			// Idling first lets posted work start the services, and each pass may start more. The
			// loop ends only when the queue of started services is empty after an idle.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// Commands for AudioService go to the one shared instance, so its playback state
				// persists across screens.
				audioService.onStartCommand(intent, 0, 1);
			} else {
				// Any other started service must be an IntentService subclass; otherwise
				// asSubclass throws. A new instance is created for each intent and handles it at
				// once.
				handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
