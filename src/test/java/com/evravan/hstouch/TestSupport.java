package com.evravan.hstouch;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evravan.hstouch.xml.ConfigParser;
import com.evravan.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What the tests share: loading a design as the app does, a finger on a view, waiting on the looper. */
class TestSupport {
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
