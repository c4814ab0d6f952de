package com.talvibex.alahly.sa3odi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.net.BindException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.RadioServer;

/**
 * The host's part that a device does and Robolectric doesn't: it mounts the external storage with
 * its public folders, creates the app's services when they are bound or started, hands them the
 * intents the app starts, ends a started service that stopped itself, and tells the media player
 * what a decoder would report for each source (every source is a 10 s track).
 */
final class AppHost {
	/**
	 * The length every source reports, in ms. Tests run TRACK_MILLIS + 100 ms to get past a
	 * track's end.
	 */
	static final int TRACK_MILLIS = 10000;
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/** The last start id handed to each started service. */
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private int startId;

	AppHost() {
		// The external storage must read as mounted, and both roots point at one temp folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		// Each source gets a duration of TRACK_MILLIS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// The cache comes first: the audio service binds it when it is created.
		service(AudioCacheService.class);
		service(AudioService.class);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// One instance per class, reused until endStoppedServices drops it.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			Intent intent = new Intent(app, type);
			ComponentName name = new ComponentName(app, type);
			// An explicit bind to this class then connects to this instance's binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
			// Binds with an action (the audio service's START) go to the audio service.
			if (type == AudioService.class) {
				// Binds by component name without the class intent, such as the START action,
				// reach this instance too.
				shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
			}
		}
		return (T) service;
	}

	ActivityController<Audio70199> launch() {
		ActivityController<Audio70199> controller = Robolectric.buildActivity(Audio70199.class).setup();
		// The playlist comes from the manager's background thread, which a loaded machine slows.
		for (int i = 0; i < 20 && controller.get().recyclerView.getAdapter() == null; ++i) {
			settle();
		}
		settle();
		return controller;
	}

	/**
	 * Runs the app until nothing is left to do for a while: hands started intents to their
	 * services and runs the main looper, waiting for background threads between rounds.
	 */
	void settle() {
		int quiet = 0;
		// At most 500 rounds, ending after 20 rounds in a row with no new start. With 10 ms sleeps
		// that is at least 200 ms of quiet and at most about 5 s.
		for (int round = 0; round < 500 && quiet < 20; ++round) {
			Intent intent = shadowOf(app).getNextStartedService();
			// Robolectric lists bound intents among the started ones; a device doesn't start them.
			boolean bound = intent != null && (intent.filterEquals(new Intent(app, AudioCacheService.class))
					|| "com.talvibex.alahly.sa3odi.audio.action.START".equals(intent.getAction()));
			if (intent != null && !bound) {
				quiet = 0;
				try {
					// Creates the service on its first start, as a device would.
					Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					// Ids count up across all services, so the last one handed out is always the
					// newest.
					lastStartIds.put(service, ++startId);
					service.onStartCommand(intent, 0, startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			} else {
				quiet++;
			}
			// Runs every round, so a service that stopped itself during its start is gone before
			// the looper runs.
			endStoppedServices();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives the background threads time between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Android destroys a started service that called stopSelf(), or stopSelf(startId) with the
	 * last id it was given, and the next start creates a new one (the app's bound services never
	 * stop themselves).
	 */
	private void endStoppedServices() {
		for (Iterator<Map.Entry<Class<?>, Service>> it = services.entrySet().iterator(); it.hasNext();) {
			Service service = it.next().getValue();
			ShadowService shadow = shadowOf(service);
			// stopSelf() leaves no id: a stop with no id recorded is one.
			if (lastStartIds.containsKey(service) && shadow.isStoppedBySelf()
					&& (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service))) {
				// Once it is removed from the map, the next start or service() call builds a new
				// instance.
				service.onDestroy();
				lastStartIds.remove(service);
				it.remove();
			}
		}
	}

	/** Other test runs may hold the port for a while: tries again for up to a minute. */
	static <T> T serve(Callable<T> server) throws Exception {
		// 120 retries 500 ms apart is about 60 s.
		for (int i = 0;; ++i) {
			try {
				return server.call();
			} catch (BindException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	static RadioServer startServer() throws Exception {
		// Port 8765 is the one in the remote track's address. The path is relative to the working
		// directory.
		return RadioServer.start(8765, new File("stubs/standin/files"));
	}
}
