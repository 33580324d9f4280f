/*
 * Logs in against the server before each test, then drives the Main screen and its sub-screens. It
 * taps widgets by ID and reads list rows, label text and images. These check two directions: that
 * the server's device, event, music, thermostat, energy, camera and RSS data reach the screens,
 * and that a user's choice shows up as a command in the server log. The helpers tap, rows and
 * choose act on whatever ListView a ListBoxWidget currently shows, so their results depend on the
 * list level reached by earlier steps in the same test. waitFor wraps TestSupport.waitFor with a
 * 15-second limit.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.evravan.hstouch.component.*;
import com.evravan.utils.Pair;
import com.evravan.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the stand-in server: device, event, music, thermostat, energy, camera and RSS data. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer("--port", "0", "--http-port", "0");
		TestSupport.launchToMainScreen();
	}

	@After
	public void tearDown() {
		TestSupport.disconnect();
	}

	static LabelWidget label(int id) {
		return (LabelWidget) Registry.getWidgetByID(id);
	}

	static String text(int id) {
		return label(id).button.getText().toString();
	}

	static void tap(int id) {
		BaseWidget w = Registry.getWidgetByID(id);
		// An ImageWidget is tapped on its ImageView. Any other widget is cast to LabelWidget, so
		// an ID of another kind throws ClassCastException.
		TestSupport.tap(w instanceof ImageWidget ? ((ImageWidget) w).iv : ((LabelWidget) w).button);
	}

	static boolean shown(String screen) {
		return Utils.lastScreenDisplayed != null && Utils.lastScreenDisplayed.screenTitle.equals(screen);
	}

	static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
		return TestSupport.waitFor(c, 15000);
	}

	/** The rows the list box shows now, as "name" entries. */
	static String rows(int id) {
		ListView lv = ((ListBoxWidget) Registry.getWidgetByID(id)).currentListView;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof Pair)
				sb.append(sb.length() == 0 ? "" : ", ").append(((Pair) lv.getItemAtPosition(i)).Name);
		return sb.toString();
	}

	/** Chooses the row whose name or value is given, as a finger on it would. */
	static void choose(int id, String row) {
		ListView lv = ((ListBoxWidget) Registry.getWidgetByID(id)).currentListView;
		// The main looper is idled first so pending list updates are in place. It is idled again
		// after the click, so the next rows() or choose() sees the new level.
		TestSupport.idle();
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof Pair && (((Pair) o).Name.equals(row) || ((Pair) o).Value.equals(row))) {
				lv.performItemClick(null, i, i);
				TestSupport.idle();
				return;
			}
		}
		// Reached only when no row matched. The message lists the rows that were present.
		fail("no row " + row + " in " + rows(id));
	}

	static Bitmap image(int id) {
		ImageWidget w = (ImageWidget) Registry.getWidgetByID(id);
		// Returns null when the ImageView has no bitmap yet, so callers can poll until a picture
		// arrives.
		return w.iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) w.iv.getDrawable()).getBitmap() : null;
	}

	static boolean imageIs(int id, String file) {
		Bitmap b = image(id);
		// The file is decoded at the widget bitmap's own size because sameAs requires equal
		// dimensions.
		return b != null && b.sameAs(Utils.getBitmap(file, b.getWidth(), b.getHeight()));
	}

	static Bitmap data(String file) {
		// Read straight from the server's data folder, relative to the working directory, to
		// compare with what the app received.
		return android.graphics.BitmapFactory.decodeFile("stubs/server/data/" + file);
	}

	@Test
	public void deviceChangeRedrawsTheBoundLabelAndImage() throws Exception {
		// These counts and values come from the server's device, thermostat, camera and energy
		// data.
		assertEquals(7, Registry.devMap.size());
		assertEquals(4, Registry.devMap.get("K11").Control.size());
		assertEquals(70, Registry.thermMap.get("Thermo_1").Sensors.get("K1").Current_Temp, 0.01);
		assertEquals(2, Registry.camMap.size());
		assertEquals("Garage Heater", Registry.energyMap.get("E2").Name);
		assertEquals("58 F", text(40));

		// Checks first that the two images differ; otherwise the imageIs checks below could not
		// tell On from Off.
		assertFalse(Utils.getBitmap("light_on.png", 0, 0).sameAs(Utils.getBitmap("light_off.png", 0, 0)));
		TestSupport.serverCommand("device 12 0");
		assertTrue(waitFor(() -> text(12).equals("Off") && imageIs(11, "light_off.png")));
		// The label's text colour also follows the status, with a different value for Off than for
		// On.
		assertEquals(-6381922, label(12).button.getCurrentTextColor());
		TestSupport.serverCommand("device 12 100");
		assertTrue(waitFor(() -> text(12).equals("On") && imageIs(11, "light_on.png")));
		assertEquals(-11264, label(12).button.getCurrentTextColor());
	}

	@Test
	public void deviceListGoesToTheControlsOrTheDeviceScreen() throws Exception {
		tap(20);
		assertEquals("All Locations, Garage, Home", rows(101));
		choose(101, "Home");
		assertEquals("All Locations, Hallway, Kitchen, Living Room, Porch", rows(101));
		choose(101, "Porch");
		assertEquals("Porch, Porch Light", rows(101));
		choose(101, "Porch Light");
		assertEquals("On, Off", rows(101));
		// The target is the opposite of the current status, so the command always changes
		// something and the status wait below can succeed.
		String to = Registry.devMap.get("K12").Status.status.equals("On") ? "Off" : "On";
		choose(101, to);
		assertTrue(TestSupport.serverLog().contains("CONTROLDEVICE|12|" + to + "|"));
		assertTrue(waitFor(() -> Registry.devMap.get("K12").Status.status.equals(to)));

		// Two Back taps leave the Porch level and its device, returning to Home's locations.
		tap(102);
		tap(102);
		assertEquals("All Locations, Hallway, Kitchen, Living Room, Porch", rows(101));
		// "location 2" shows the areas' own list
		tap(105);
		ListBoxWidget list = (ListBoxWidget) Registry.getWidgetByID(101);
		assertSame(list.lvDevicesLocations2, list.currentListView);
		assertEquals("All Locations, Garage, Home", rows(101));
		choose(101, "Home");
		choose(101, "Kitchen");
		choose(101, "Kitchen Light");
		assertTrue(shown("Kitchen Light"));
		// the device's own screen follows its changes: label, trackbar and progress
		TestSupport.serverCommand("device 11 40");
		// A single device change must update all three widgets on the device screen: text 1002,
		// progress 1007 and trackbar 1006.
		assertTrue(waitFor(() -> text(1002).equals("Dim 40%") && ((ProgressWidget) Registry.getWidgetByID(1007)).pb.getProgress() == 40));
		assertEquals(40, ((TrackbarWidget) Registry.getWidgetByID(1006)).value);
	}

	@Test
	public void eventListTriggersTheChosenEvent() throws Exception {
		tap(21);
		assertEquals("All Groups, Lighting, Security", rows(201));
		choose(201, "Security");
		assertEquals("Away Mode, Lock Up", rows(201));
		choose(201, "Lock Up");
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> TestSupport.serverLog().contains("TRIGGEREVENT|4|Lock Up")));
		assertTrue(TestSupport.serverLog().contains("EVENT run: 4 Security/Lock Up"));
	}

	@Test
	public void musicListWalksTheLibraryAndPlaysTheChoice() throws Exception {
		tap(22);
		tap(303);
		assertEquals("Genres, Artists, Albums, Playlists, Tracks", rows(301));
		// a playlist's tracks, then the library's again after Back
		choose(301, "Tracks");
		// Widget 302 is Back. A playlist's tracks are listed and then left, and the library's
		// Tracks list must still be the full one.
		tap(302);
		choose(301, "Playlists");
		choose(301, "Workout");
		assertEquals("All Tracks, Gravel Road, Engine Room, Last Exit", rows(301));
		tap(302);
		choose(301, "Tracks");
		assertTrue(rows(301).contains("Harbor Lights"));
		tap(302);
		choose(301, "Playlists");
		choose(301, "Workout");
		tap(302);
		choose(301, "Genres");
		assertEquals("All Genres, Classical, Jazz, Rock", rows(301));
		choose(301, "Jazz");
		assertEquals("All Artists, Mira Holt, The Tidewater Trio", rows(301));
		choose(301, "Mira Holt");
		assertEquals("All Albums, Quiet Streets", rows(301));
		choose(301, "Quiet Streets");
		assertTrue(rows(301).endsWith("Night Ferry, Quiet Streets"));
		choose(301, "Night Ferry");
		// Choosing a track sends PLAYMUSIC with the artist, album and genre chosen on the way
		// down.
		assertTrue(TestSupport.serverLog().contains("PLAYMUSIC|Music|1|Mira Holt|Quiet Streets||Jazz|"));
		assertTrue(waitFor(() -> shown("Now Playing") && text(401).equals("Night Ferry") && text(404).equals("Playing")));
		assertEquals("Mira Holt", text(402));

		// Widget 414 sends command 5. The now-playing title then changes to the other track on the
		// album.
		tap(414);
		assertTrue(TestSupport.serverLog().contains("MUSICCOMMAND|Music|1|5|"));
		assertTrue(waitFor(() -> text(401).equals("Quiet Streets")));
		assertEquals("Quiet Streets", Utils.getMusicInfo("Music", 1).b03_Track_Stream_Title);
		assertTrue(waitFor(() -> rows(423).equals("Night Ferry by Mira Holt, Quiet Streets by Mira Holt")));
		// Choosing a row in the queue list 423 sends command 17 with the track name.
		choose(423, "Night Ferry by Mira Holt");
		assertTrue(TestSupport.serverLog().contains("MUSICCOMMAND|Music|1|17|Night Ferry"));
		assertTrue(waitFor(() -> text(401).equals("Night Ferry")));
		TrackbarWidget volume = (TrackbarWidget) Registry.getWidgetByID(421);
		int v = volume.value;
		tap(422);
		// Widget 422 raises the volume by 5, capped at 100. For example, 97 becomes 100 and 60
		// becomes 65.
		assertTrue(waitFor(() -> volume.value == Math.min(100, v + 5)));
	}

	@Test
	public void thermostatButtonsSendTheChangedSetpoint() throws Exception {
		tap(24);
		assertTrue(shown("Climate"));
		assertEquals("Hallway", text(500));
		int heat = Integer.parseInt(text(504));
		tap(506);
		// The new setpoint is sent with ".0". For example, a label of 68 must produce
		// "|1|69.0|-1|-1|-1|-1".
		assertTrue(TestSupport.serverLog().contains("THERMOSTATCOMMAND|Thermo|1|1|" + (heat + 1) + ".0|-1|-1|-1|-1"));
		assertTrue(waitFor(() -> text(504).equals(String.valueOf(heat + 1))));

		// the next mode is set by the server only: the label follows its THERMOSTATCHANGE
		String[] modes = {"Off", "Heat", "Cool", "Auto"};
		int mode = java.util.Arrays.asList(modes).indexOf(text(503));
		tap(515);
		// The modes wrap around, so Auto (index 3) goes to Off. A label that is not in the list
		// gives index -1 and also expects "Off".
		assertTrue(waitFor(() -> text(503).equals(modes[(mode + 1) % 4])));
	}

	@Test
	public void energyAndCameraListsOpenTheirViewers() throws Exception {
		tap(25);
		choose(601, "E2");
		assertTrue(shown("energy_viewer"));
		assertEquals("Garage Heater", text(610));
		assertTrue(waitFor(() -> image(611) != null));
		assertTrue(image(611).sameAs(data("graph_day.png")));
		assertTrue(TestSupport.serverLog().contains("GETENERGYGRAPH|day"));
		DropListWidget graphs = (DropListWidget) Registry.getWidgetByID(612);
		// the graph list holds Today (day) and This Week (week); choosing the other one shows its graph
		int other = 1 - graphs.SelectedIndex, from = TestSupport.serverLog().length();
		graphs.sp.setSelection(other);
		assertTrue(waitFor(() -> TestSupport.serverLog().indexOf("GETENERGYGRAPH|" + graphs.statusValues.get(other).Value, from) > 0));
		// Image 611's status string becomes the chosen graph value followed by "|0".
		assertEquals(graphs.statusValues.get(other).Value + "|0", Registry.getWidgetByID(611).hsStatusDeSelKeyString);

		tap(613);
		tap(602);
		tap(26);
		assertTrue(waitFor(() -> image(702) != null));
		choose(701, "Driveway");
		assertTrue(shown("camera_viewer"));
		assertTrue(waitFor(() -> image(711) != null));
		assertTrue(image(711).sameAs(data("cam_drive.png")));
		// Compared with the other camera's image as well, so the viewer is known to show camera 2
		// and not just any picture.
		assertFalse(image(711).sameAs(data("cam_front.png")));
		assertTrue(TestSupport.serverLog().contains("GETCAMERAIMAGE|2"));
	}

	@Test
	public void rssLabelStepsThroughTheRowsAndFollowsChanges() throws Exception {
		assertEquals("Welcome home: all systems normal", text(3));
		tap(3);
		assertEquals("Garage door closed at 22:00", text(3));
		tap(3);
		assertEquals("Energy use 12% below last week", text(3));
		tap(3);
		// After the third row, a tap wraps back to the first.
		assertEquals("Welcome home: all systems normal", text(3));
		TestSupport.serverCommand("rss item|title|New");
		assertTrue(waitFor(() -> text(3).equals("New")));
	}
}
