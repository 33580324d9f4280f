/*
 * Runs the real main activity against a server that is already listening, using the login a user
 * would type, and reports what the app shows. The loop pumps the main looper in half-second steps
 * until the time runs out or the activity finishes. Each time the current screen's description
 * changes, it prints the description and saves a PNG of the main layout. Once widget 12 is in
 * view, it taps one button a single time, so the server's answer can be watched in the next
 * descriptions.
 */
package com.evravan.hstouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.evravan.hstouch.component.*;
import com.evravan.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: does the host's part for a run against a server that is already running
 * (-Dstart.port, default 10200; -Dstart.seconds, default 40). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// the settings a user would enter
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip_1", "127.0.0.1").putString("port_1", System.getProperty("start.port", "10200"))
				.putString("username1", "admin").putString("password1", "admin")
				.putString("connection_mode", "Server 1").commit();
		// The class runs in native graphics mode, so screenshot can draw real pixels from this
		// activity's views.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Run length in milliseconds, from start.seconds, which is 40 unless set.
		long end = System.currentTimeMillis() + Long.getLong("start.seconds", 40) * 1000;
		String shown = "";
		boolean pressed = false;
		while (System.currentTimeMillis() < end && !activity.isFinishing()) {
			// The condition never holds, so this only runs the main looper for about 500 ms.
			TestSupport.waitFor(() -> false, 500);
			// There is nothing to describe until the first screen is shown.
			if (Utils.lastScreenDisplayed == null)
				continue;
			String now = describe();
			if (!now.equals(shown)) {
				shown = now;
				System.out.println(now);
				screenshot(Utils.MainViewRl, Utils.lastScreenDisplayed.screenTitle);
			}
			// a finger on the porch light's "On" or "Off" button, whichever changes it; the server
			// answers with the device's new status
			LabelWidget status = (LabelWidget) Registry.getWidgetByID(12);
			if (!pressed && status != null && Utils.isWidgetInView(12)) {
				// pressed limits this to one tap for the whole run.
				pressed = true;
				LabelWidget button = (LabelWidget) Registry.getWidgetByID("On".equals(status.text) ? 14 : 13);
				System.out.println("--- pressing \"" + button.button.getText() + "\" (widget " + button.id + ")");
				TestSupport.tap(button.button);
			}
		}
	}

	/**
	 * One header line with the screen title, then one line per live widget. Each line has the type
	 * padded to 12 characters, the id right-aligned in 6, and what shows() reports.
	 */
	static String describe() {
		StringBuilder b = new StringBuilder("=== screen " + Utils.lastScreenDisplayed.screenTitle + "\n");
		for (BaseWidget w : Utils.widgets)
			b.append(String.format("  %-12s %6s  %s%n", w.widgetType, w.id, shows(w)));
		return b.toString();
	}

	/**
	 * A short text per widget kind. A label gives its button text, or its text marked (web) when
	 * it has no button. An image names its file only once a drawable is set. A trackbar gives its
	 * value and maximum, and a list gives at most its first six rows. Other kinds give an empty
	 * string.
	 */
	static String shows(BaseWidget w) {
		if (w instanceof LabelWidget)
			return ((LabelWidget) w).button == null ? "(web) " + ((LabelWidget) w).text : "\"" + ((LabelWidget) w).button.getText() + "\"";
		if (w instanceof ImageWidget)
			return ((ImageWidget) w).iv != null && ((ImageWidget) w).iv.getDrawable() != null ? "image " + ((ImageWidget) w).imageFile : "no image";
		if (w instanceof TrackbarWidget)
			return "value " + ((TrackbarWidget) w).value + " of " + ((TrackbarWidget) w).maximum;
		if (w instanceof ProgressWidget)
			return ((ProgressWidget) w).pb == null ? "" : "progress " + ((ProgressWidget) w).pb.getProgress();
		if (w instanceof TextBoxWidget)
			return "text \"" + ((TextBoxWidget) w).et.getText() + "\"";
		if (w instanceof DropListWidget)
			return "chosen \"" + ((DropListWidget) w).text + "\"";
		if (w instanceof ListBoxWidget && ((ListBoxWidget) w).currentListView != null) {
			android.widget.ListAdapter a = ((ListBoxWidget) w).currentListView.getAdapter();
			StringBuilder rows = new StringBuilder("rows:");
			for (int i = 0; a != null && i < a.getCount() && i < 6; i++)
				if (a.getItem(i) != null)
					rows.append(" [").append(((com.evravan.utils.Pair) a.getItem(i)).Name).append("]");
			return rows.toString();
		}
		return "";
	}

	static void screenshot(View root, String title) throws Exception {
		// A view that is not yet laid out has width 0 and cannot back a bitmap, so it is skipped.
		if (root == null || root.getWidth() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Non-word characters in the title become underscores, so "Main Menu" is saved as
		// Main_Menu.png.
		File f = new File(dir, title.replaceAll("\\W", "_") + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (picture: " + f.getPath() + ")");
	}
}
