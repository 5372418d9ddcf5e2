/*
 * Robolectric test host that makes services, bindings and started intents behave as on a device.
 * Each service class gets one controller in the services map: serve creates it, registers its
 * binder for plain and action-carrying bind intents, and returns the same instance until stop
 * destroys it. pump alternates running the main looper with delivering queued startService intents
 * to onStartCommand. await repeats pump until a condition holds, which lets real background
 * threads finish. The constructor installs a media provider that gives every source the same
 * duration.
 */
package net.obdevia.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the system's part that Robolectric leaves out, and no more: one instance per service class,
 * created when it is first started (the bound ones up front); started intents delivered to onStartCommand; bindService
 * answered with the service's own binder; loopers run; every media data source playable for
 * {@link #DURATION_MS} unless {@link #failMedia} said otherwise.
 */
public final class AppHost {

	/**
	 * Every media source reports 30000 ms, which is why the screen tests expect a seek-bar maximum
	 * of 30000 and a total of "0:30".
	 */
	public static final int DURATION_MS = 30000;

	/** The actions the app's screens bind its services with. */
	private static final String[] BIND_ACTIONS = {"net.example.quranmp3.audio.action.START",
			"net.example.quranmp3.audio.action.PLAY", "net.example.quranmp3.AudioCache.action.START"};

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * One controller per service class; a missing entry means the next serve, start or bind
	 * creates a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Pre-incremented on each delivery, so start ids run 1, 2, 3 and so on across all services.
	 */
	private int startId;

	/** Serves bindService for the given bound services and makes every media source playable. */
	@SafeVarargs
	public AppHost(Class<? extends Service>... bound) {
		// The provider ignores the source, so every file or URL plays for 30 s with no preparation
		// delay; failMedia adds per-source exceptions on top.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		for (Class<? extends Service> cls : bound) {
			serve(cls);
		}
	}

	/** The running instance of a service class, created (and bindable) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T serve(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			// create() runs onCreate, so a later start or bind reaches this same instance instead
			// of building another.
			controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
			services.put(cls, controller);
			// onBind is called once here; registering its binder makes every later bindService
			// connect to this instance.
			IBinder binder = controller.get().onBind(new Intent(app, cls));
			if (binder != null) {
				ComponentName name = new ComponentName(app, cls);
				shadowApp.setComponentNameAndServiceForBindService(name, binder);
				// Robolectric answers a bind by the intent's action and component (else the last
				// service set above), where the system goes by component: so each bind action too.
				for (String action : BIND_ACTIONS) {
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(
							new Intent(action, null, app, cls), name, binder);
				}
			}
		}
		return (T) controller.get();
	}

	/** Destroys a service instance, so that the next start or bind creates a new one. */
	public void stop(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = services.remove(cls);
		if (controller != null) {
			// destroy() runs onDestroy, so the service's own shutdown work happens here.
			controller.destroy();
		}
	}

	/** Makes MediaPlayer fail on this data source, as a player does on a broken file or stream. */
	public void failMedia(String uri) {
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("cannot play " + uri));
	}

	/** Runs the main looper and delivers started-service intents until nothing is left. */
	public void pump() {
		while (true) {
			// Idling first lets posted work call startService; the loop repeats because a
			// delivered start can post more work or start further services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
	}

	/** Pumps until the condition holds (background threads run for real), failing after ten seconds. */
	public void await(Callable<Boolean> condition) {
		// The deadline is wall-clock time because background threads run for real, outside the
		// looper's clock.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				pump();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(10);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		try {
			// Started intents must be explicit: a null component fails here. The class name picks
			// the instance that serve finds or creates.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			serve(cls).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
