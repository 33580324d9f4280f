/*
 * Drives MainActivity under Robolectric against a server started for each test, covering login,
 * design deployment, server pushes, the return to the Main screen, reconnecting, the menu and the
 * UPnP listener. Each test checks several things: the request order in the server log, the screen
 * shown, and the toasts, dialogs and media player state. Widgets are read from Registry by numeric
 * ID. Because replies arrive asynchronously, conditions are polled with TestSupport.waitFor
 * instead of being asserted at once. setUp records where the server log ends and tearDown
 * disconnects after every test.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evravan.hstouch.component.LabelWidget;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Start and login, design deployment, server pushes, timeout and reconnect, the menu and the UPnP listener. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Length of the server log when setUp ran. Tests read log().substring(logStart), so earlier
	 * text in the log cannot satisfy their checks.
	 */
	int logStart;

	@Before
	public void setUp() throws Exception {
		// Both ports are given as "0", so the server takes free ones. The real TCP port is read
		// back later through TestSupport.field("port").
		TestSupport.startServer("--port", "0", "--http-port", "0");
		logStart = TestSupport.serverLog().length();
	}

	@After
	public void tearDown() {
		TestSupport.disconnect();
	}

	static String log() {
		return TestSupport.serverLog();
	}

	/** What a user enters for server 1 (its label "Stand-in") with the given mode, port and password. */
	static MainActivity start(String mode, int port, String password) {
		// The preferences are written with commit(), which writes synchronously, before the
		// activity is built, so MainActivity's setup already sees this server, its credentials and
		// the connection mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip_1", "127.0.0.1").putString("port_1", String.valueOf(port)).putString("server_1_label", "Stand-in")
				.putString("username1", "admin").putString("password1", password).putString("connection_mode", mode).commit();
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static LabelWidget label(int id) {
		return (LabelWidget) Registry.getWidgetByID(id);
	}

	static String text(int id) {
		return label(id).button.getText().toString();
	}

	static boolean mainShown() {
		// lastScreenDisplayed stays null until a screen is shown after login, so it is checked for
		// null first.
		return Utils.lastScreenDisplayed != null && Utils.lastScreenDisplayed.screenTitle.equals("Main");
	}

	static String latestToast() {
		String t = ShadowToast.getTextOfLatestToast();
		// getTextOfLatestToast gives null when no toast has been shown. Returning "" lets callers
		// use equals and startsWith while polling.
		return t == null ? "" : t;
	}

	@Test
	public void logsInAndShowsTheMainScreenWithLiveStatus() throws Exception {
		TestSupport.serverCommand("device 12 100");
		TestSupport.launchToMainScreen();
		String log = log().substring(logStart);
		// indexOf gives -1 for a missing entry. Each index must be greater than the one before it
		// and the first must be at least 0, so all four entries must be present and in this order.
		int connect = log.indexOf("<- CONNECT|"), versions = log.indexOf("VERSIONS|"), login = log.indexOf("login admin ok");
		assertTrue(log, connect >= 0 && connect < versions && versions < login && login < log.indexOf("GETDEVICES|"));
		assertEquals("On", text(12));
		// Device 12 starts at 100 and reads "On". The test expects tapping label 14 to bring it to
		// "Off" through the server.
		TestSupport.tap(label(14).button);
		assertTrue(TestSupport.waitFor(() -> text(12).equals("Off"), 10000));
	}

	@Test
	public void wrongPasswordAndNoServerShowTheirMessagesAndNoScreen() throws Exception {
		// First case: the server refuses the password, so only a toast appears and no screen is
		// displayed.
		TestSupport.launch("admin", "wrong");
		assertTrue(TestSupport.waitFor(() -> latestToast().startsWith("Connected, but unauthorized"), 20000));
		assertTrue(log().substring(logStart).contains("login admin refused"));
		assertNull(Utils.lastScreenDisplayed);
		// Disconnects before the second case, so that case starts without the first connection.
		TestSupport.disconnect();

		// Binding port 0 and closing the socket at once gives a port with no listener, so the
		// connect attempt fails.
		ServerSocket ss = new ServerSocket(0);
		int closed = ss.getLocalPort();
		ss.close();
		start("Server 1", closed, "admin");
		assertTrue(TestSupport.waitFor(() -> latestToast().equals("Connection failed with server, check settings."), 20000));
		assertNull(Utils.lastScreenDisplayed);
	}

	@Test
	public void askOffersTheLabelsAndTheChoiceConnects() throws Exception {
		// "Ask" mode lists the servers instead of connecting.
		start("Ask", TestSupport.field("port").getInt(null), "admin");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		// Item 0 is server 0 (MyEvraVan). Item 1 carries the label written by start(), and servers
		// 2 to 4 show their default names.
		assertArrayEquals(new CharSequence[] {"MyEvraVan", "Stand-in", "Server 2", "Server 3", "Server 4"}, items);
		// Item 1 selects server 1, which the test confirms through TCP.serverIndex.
		shadowOf(d).clickOnItem(1);
		assertTrue(TestSupport.waitFor(AppTest::mainShown, 20000));
		assertEquals(1, TCP.serverIndex);
		assertTrue(log().substring(logStart).contains("login admin ok"));
	}

	@Test
	public void deployedDesignBecomesThisServersDesign() throws Exception {
		MainActivity a = TestSupport.launchToMainScreen();
		File design = new File(FileUtils.getActualPath("design.xml"));
		assertTrue(new String(Files.readAllBytes(design.toPath())).contains("<ScreenTitle>Main</ScreenTitle>"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/design/beep.wav").toPath()),
				Files.readAllBytes(new File(FileUtils.getActualPath("beep.wav")).toPath()));
		// The deployed design's name is stored per server under XML_PATH_1. LoadedXMLFile holds
		// the full path in the config folder.
		assertEquals("design.xml", PreferenceManager.getDefaultSharedPreferences(a).getString("XML_PATH_1", ""));
		assertEquals(design.getPath(), Registry.LoadedXMLFile);
		// Waits until no ProgressDialog is still showing before the SENDFILE commands are sent.
		assertTrue(TestSupport.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		}, 10000));
		// a name leaving the config folder is refused
		TCP.handleCommand("SENDFILE|create|0|../evil.txt|" + Base64.encodeToString("x".getBytes(), Base64.NO_WRAP));
		TCP.handleCommand("SENDFILE|commit|1|../evil.txt|");
		assertFalse(new File(FileUtils.getActualPath("../evil.txt")).exists());
		// The ".part" name is checked as well, so nothing is written outside the folder, not even
		// a partial file.
		assertFalse(new File(FileUtils.getActualPath("../evil.txt.part")).exists());
	}

	@Test
	public void serverPushesReachTheUser() throws Exception {
		TestSupport.launchToMainScreen();
		// Nothing is shown before the broadcast arrives, so the loop checks for null before
		// reading the dialog's message.
		TestSupport.serverCommand("broadcast Dinner is ready 00:02");
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Dinner is ready".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		AlertDialog broadcast = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is still up after one second and gone after three, which matches the trailing
		// 00:02 in the command.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(broadcast.isShowing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(broadcast.isShowing());

		// The test expects this command to put "hello" on label 1.
		TestSupport.serverCommand("clientaction 45|hello|1");
		assertTrue(TestSupport.waitFor(() -> text(1).equals("hello"), 10000));

		String wav = FileUtils.getActualPath("cache/speakwav.wav");
		// ShadowMediaPlayer needs media info registered for a data source before it can prepare
		// it. Here that is a 500 ms clip at the cached path the app plays from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(500, 0));
		TestSupport.serverCommand("playwav design/beep.wav");
		ShadowMediaPlayer player = Shadow.extract(Utils.mp);
		assertTrue(TestSupport.waitFor(() -> DataSource.toDataSource(wav).equals(player.getDataSource())
				&& player.getState() == ShadowMediaPlayer.State.STARTED, 10000));
		// The played file is a byte-for-byte copy of the server's design/beep.wav, saved as
		// cache/speakwav.wav.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/design/beep.wav").toPath()), Files.readAllBytes(new File(wav).toPath()));

		// A message added straight to messageDialogQ is also expected to appear as a dialog.
		TCP.messageDialogQ.add("Garage door open");
		assertTrue(TestSupport.waitFor(() -> "Garage door open".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void mainScreenReturnsAndDroppedLinkReconnects() throws Exception {
		TestSupport.launchToMainScreen();
		TestSupport.tap(label(20).button);
		assertEquals("Devices", Utils.lastScreenDisplayed.screenTitle);
		// A timeout of 0 lets the Main screen return almost at once. It is set back to 5 so the
		// rest of this test works with a non-zero timeout.
		Registry.getAppData().mainScreenTimeout = 0;
		assertTrue(TestSupport.waitFor(AppTest::mainShown, 10000));
		Registry.getAppData().mainScreenTimeout = 5;

		// split with limit -1 gives the number of occurrences plus one, so a larger count later
		// means at least one new successful login.
		int logins = log().split("login admin ok", -1).length;
		// the link drops: the next keep-alive (every 30 s) finds it, the one after reconnects
		TCP.s.close();
		assertTrue(TestSupport.waitFor(() -> !TCP.Connected, 45000));
		assertTrue(TestSupport.waitFor(() -> log().split("login admin ok", -1).length > logins && TCP.Authenticated, 45000));
	}

	@Test
	public void menuExitFinishesTheActivity() throws Exception {
		MainActivity a = TestSupport.launchToMainScreen();
		TestSupport.tap(label(31).button);
		// Label 31 is tapped, and the test then waits for TCP.displayMenu to go false before using
		// the options menu.
		assertTrue(TestSupport.waitFor(() -> !TCP.displayMenu, 10000));
		// Menu item 1 starts SettingsActivity and menu item 2 finishes the activity.
		shadowOf(a).clickMenuItem(1);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		shadowOf(a).clickMenuItem(2);
		assertTrue(TestSupport.waitFor(a::isFinishing, 10000));
	}

	@Test
	public void upnpListenerLogsWhatItHears() throws Exception {
		TestSupport.launchToMainScreen();
		byte[] m = "NOTIFY * HTTP/1.1".getBytes();
		// Port 1900 is the standard SSDP port. The packet is sent again on every poll because the
		// listener may not be bound yet, and a failed send counts as not yet.
		try (DatagramSocket ds = new DatagramSocket()) {
			assertTrue(TestSupport.waitFor(() -> {
				try {
					ds.send(new DatagramPacket(m, m.length, InetAddress.getByName("127.0.0.1"), 1900));
				} catch (Exception e) {
					return false;
				}
				return ShadowLog.getLogsForTag("MULTI").stream().anyMatch(l -> l.msg.equals("Data: NOTIFY * HTTP/1.1"));
			}, 10000));
		}
	}
}
