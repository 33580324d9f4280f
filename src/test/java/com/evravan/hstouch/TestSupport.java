package com.evravan.hstouch;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evravan.hstouch.xml.ConfigParser;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: loading a design as the app does, a finger on a view, waiting on the
 * looper, and the stand-in server (stubs/server) started in this JVM (each test class has its own).
 */
class TestSupport {
	static Class<?> server;
	/** Everything printed, the stand-in's log ("<- COMMAND|7|RUNSCRIPT|...") included. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static void startServer(String... args) throws Exception {
		if (server != null)
			return;
		System.setOut(new PrintStream(new TeeStream(System.out), true));
		server = Class.forName("StandInServer");
		call("start", (Object) args);
	}

	static Object call(String method, Object... args) throws Exception {
		for (Method m : server.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	static Field field(String name) throws Exception {
		Field f = server.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A line typed on the stand-in's console, e.g. "broadcast Hello 00:05". */
	static void serverCommand(String line) throws Exception {
		call("command", line);
	}

	static String serverLog() {
		synchronized (out) {
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Stores what a user enters for server 1 (the stand-in) and starts the app. */
	static MainActivity launch(String user, String password) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip_1", "127.0.0.1").putString("port_1", String.valueOf(field("port").getInt(null)))
				.putString("username1", user).putString("password1", password)
				.putString("connection_mode", "Server 1").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Launches against the stand-in and waits for its main screen. */
	static MainActivity launchToMainScreen() throws Exception {
		MainActivity a = launch("admin", "admin");
		if (!waitFor(() -> Utils.lastScreenDisplayed != null && Utils.lastScreenDisplayed.screenTitle.equals("Main") && Registry.devMap.size() > 0, 20000))
			throw new AssertionError("the main screen did not show");
		return a;
	}

	/** Ends the link so that the next test's launch logs in afresh. */
	static void disconnect() {
		TCP.disconnect();
		TCP.xmlLoaded = false;
		Utils.lastScreenDisplayed = null;
	}

	static class TeeStream extends java.io.OutputStream {
		final PrintStream first;

		TeeStream(PrintStream first) {
			this.first = first;
		}

		@Override
		public void write(int b) {
			first.write(b);
			synchronized (out) {
				out.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			first.write(b, off, len);
			synchronized (out) {
				out.write(b, off, len);
			}
		}
	}
	static void load(Activity activity, String name, String xml) throws Exception {
		Files.write(new File(FileUtils.getActualPath(name)).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Preferences.selectedConnectionMode = "Server " + TCP.serverIndex;
		Preferences.setXMLPath(name, activity, TCP.serverIndex);
		ConfigParser.parseConfig(activity);
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds; false after the time is up. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}
}
