/*
 * Drives the settings activity under Robolectric and checks what its list preferences offer and
 * what Preferences reports once the activity pauses. Before building the activity, setUp prepares
 * a config folder with two XML files and one text file, and stores a custom label for server 1, so
 * the lists can be checked against known content. The last test also starts the test server and
 * reaches the main screen. It then picks a new design file and waits for it to load and show.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: its lists, and values taking effect through Preferences.SetPreferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ActivityController<SettingsActivity> screen;

	@Before
	public void setUp() throws Exception {
		// Android may bring back the settings screen on its own, before the main activity exists
		Utils.win = null;
		// Only the .xml files of this folder are expected in the design-file lists. notes.txt
		// checks that other files are left out.
		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		config.mkdirs();
		for (String name : new String[] {"b.xml", "a.xml", "notes.txt"})
			new File(config, name).createNewFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_1_label", "Stand-in").commit();
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
	}

	/**
	 * Turns the entries into plain sorted strings, so assertions do not depend on the order the
	 * file listing returns.
	 */
	static String[] sorted(CharSequence[] list) {
		return Arrays.stream(list).map(CharSequence::toString).sorted().toArray(String[]::new);
	}

	@SuppressWarnings({"deprecation", "unchecked"})
	<T> T pref(String key) {
		return (T) screen.get().findPreference(key);
	}

	@Test
	public void listsLabelsAndDesignFilesAndAppliesValuesOnPause() {
		ListPreference mode = pref("connection_mode");
		// Entry 1 shows the stored server_1_label, while servers 2 to 4 keep their default names.
		// The values stay Server 0 to Server 4 and Ask whatever the labels are.
		assertArrayEquals(new CharSequence[] {"MyEvraVan", "Stand-in", "Server 2", "Server 3", "Server 4", "Ask"}, mode.getEntries());
		assertArrayEquals(new CharSequence[] {"Server 0", "Server 1", "Server 2", "Server 3", "Server 4", "Ask"}, mode.getEntryValues());
		for (int i = 0; i < 5; i++) {
			ListPreference files = pref("XML_PATH_" + i);
			assertArrayEquals(new String[] {"a.xml", "b.xml"}, sorted(files.getEntries()));
			assertArrayEquals(new String[] {"a.xml", "b.xml"}, sorted(files.getEntryValues()));
		}
		((EditTextPreference) pref("port_1")).setText("10300");
		((ListPreference) pref("connection_mode")).setValue("Ask");
		// Values set on the preferences reach Preferences only when the activity pauses.
		screen.pause();
		assertEquals(10300, Preferences.getPort(1));
		assertEquals("Ask", Preferences.getConnectionMode());
	}

	@Test
	public void badPortWarnsAndFallsBackTo10200() {
		((EditTextPreference) pref("port_2")).setText("10300");
		// The pause and resume cycle applies the valid port first, so the later fallback shows as
		// a change away from 10300.
		screen.pause().resume();
		assertEquals(10300, Preferences.getPort(2));
		((EditTextPreference) pref("port_2")).setText("10x00");
		// A port that does not parse as a number brings up the warning toast and falls back to
		// 10200.
		screen.pause();
		assertEquals("Warning: Invalid local port specified. Defaulting to port 10200. Please set this in the preferences.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(10200, Preferences.getPort(2));
	}

	@Test
	public void aDesignFileChosenForTheCurrentServerIsLoadedAndShown() throws Exception {
		TestSupport.startServer("--port", "0", "--http-port", "0");
		TestSupport.launchToMainScreen();
		// The file is written into the app's files after launch, so it only appears in a settings
		// screen built afterwards, hence the rebuild.
		Files.write(new File(FileUtils.getActualPath("second.xml")).toPath(), ("<ArrayOfAnyType><anyType><objtype>AppData</objtype></anyType>"
				+ "<anyType><objtype>ScreenData</objtype><ScreenTitle>Second</ScreenTitle></anyType></ArrayOfAnyType>").getBytes(StandardCharsets.UTF_8));
		screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		ListPreference files = pref("XML_PATH_1");
		assertTrue(Arrays.asList(files.getEntryValues()).contains("second.xml"));
		files.setValue("second.xml");
		// Pausing applies the choice for the current server, which loads and shows the file. The
		// wait allows up to ten seconds for this.
		screen.pause();
		assertTrue(TestSupport.waitFor(() -> Utils.lastScreenDisplayed.screenTitle.equals("Second"), 10000));
		assertEquals(FileUtils.getActualPath("second.xml"), Registry.LoadedXMLFile);
		// Closes the link so the next launch logs in afresh.
		TestSupport.disconnect();
	}
}
