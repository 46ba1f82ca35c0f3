package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of the phone's Android that Robolectric only records: each service the
 * app starts is created once and gets every started intent through onStartCommand; an explicit
 * broadcast reaches the declared receiver it names; the main looper is idled while the app's
 * timers run. It also sets the phone stand-in (stubs/device) to its default state.
 */
public class Phone {
	public static final String LOG = "/data/local/standin/phone.log";
	static final Map<String, Service> services = new HashMap<String, Service>();
	static int startId;

	/** A fresh phone: default device state, no services, the app's data folder at its fixed path. */
	public static void reset() throws Exception {
		if (System.getenv("PHONE_STANDIN") == null)
			throw new IllegalStateException("not inside the phone stand-in: run through stubs/device/bin/java");
		if (new ProcessBuilder("phone-reset").inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("phone-reset failed");
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		Files.createSymbolicLink(Paths.get("/data/data", app.getPackageName()), app.getFilesDir().getParentFile().toPath());
	}

	/** Opens what the launcher icon opens, as the phone's launcher does. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(launch);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		run(0);
		return a;
	}

	/** Lets the phone run for the given time: started services get their intents, the main looper is idled. */
	@SuppressWarnings("unchecked")
	public static void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				String name = next.getComponent().getClassName();
				Service s = services.get(name);
				if (s == null) {
					s = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
					services.put(name, s);
				}
				s.onStartCommand(next, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Sends a broadcast; an explicit one reaches its declared receiver as Android would hand it on. */
	public static void send(Intent intent) throws Exception {
		if (intent.getComponent() != null)
			((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
					.onReceive(RuntimeEnvironment.getApplication(), intent);
		else
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		run(0);
	}

	/** Ends the app's process: its services stop and its timers' threads end. */
	public static void stop() throws Exception {
		for (Service s : services.values())
			s.onDestroy();
		services.clear();
		Field queue = Class.forName("java.util.TimerThread").getDeclaredField("queue");
		Field more = Class.forName("java.util.TimerThread").getDeclaredField("newTasksMayBeScheduled");
		Method clear = Class.forName("java.util.TaskQueue").getDeclaredMethod("clear");
		queue.setAccessible(true);
		more.setAccessible(true);
		clear.setAccessible(true);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (queue.getDeclaringClass().isInstance(t)) {
				Object q = queue.get(t);
				synchronized (q) {
					more.setBoolean(t, false);
					clear.invoke(q);
					q.notify();
				}
			}
	}

	public static String log() throws IOException {
		return new String(Files.readAllBytes(Paths.get(LOG)));
	}

	public static void write(String file, String value) throws IOException {
		Path p = Paths.get(file);
		Files.createDirectories(p.getParent());
		Files.write(p, (value + "\n").getBytes());
	}

	public static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file))).trim();
	}
}
