/*
 * Connects through MyHS (server 0). The app first asks the server's HTTP getsystems service for
 * the user's systems, and then logs in over TCP. setUp starts the server with TCP port 10200 and
 * sets its systems count and tunnel flag by reflection; tests change those fields before launch.
 * It also clears the MyHS values kept in TCP's statics, so an earlier test cannot satisfy the
 * assertions. The log offset taken there keeps each test's log() to its own lines.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.evravan.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MyHS (server 0): the systems list from the stand-in's sign-in service, then port 10200. */
@RunWith(RobolectricTestRunner.class)
public class MyHSTest {
	int logStart;

	@Before
	public void setUp() throws Exception {
		// Unlike the other tests, the TCP port is fixed at 10200 rather than 0.
		TestSupport.startServer("--port", "10200", "--http-port", "0");
		TestSupport.field("systems").setInt(null, 1);
		TestSupport.field("tunnel").setBoolean(null, false);
		// These static values are reset so the assertions see only what this test's lookup sets.
		TCP.myHSLocalIp = "";
		TCP.myHSSelectedTunnelServer = "";
		TCP.myHSLicenses = null;
		TCP.myHSRequestedLicense = "";
		TCP.myHSSelectedLicenseID = "";
		logStart = TestSupport.serverLog().length();
	}

	@After
	public void tearDown() {
		TestSupport.disconnect();
	}

	static void launch(String password) throws Exception {
		// myhs_url points at the server's HTTP port and its getsystems path. Credentials are
		// stored in slot 0, and "Server 0" selects MyHS.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("myhs_url", "http://127.0.0.1:" + TestSupport.field("httpPort").getInt(null) + "/getsystems")
				.putString("username0", "admin").putString("password0", password).putString("connection_mode", "Server 0").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	static boolean mainShown() {
		return Utils.lastScreenDisplayed != null && Utils.lastScreenDisplayed.screenTitle.equals("Main");
	}

	String log() {
		return TestSupport.serverLog().substring(logStart);
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is showing, so polling waits for a visible dialog.
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void oneSystemConnectsDirectly() throws Exception {
		launch("admin");
		assertTrue(TestSupport.waitFor(MyHSTest::mainShown, 20000));
		assertEquals("127.0.0.1", TCP.myHSLocalIp);
		assertEquals("EVRA-0001", TCP.myHSSelectedLicenseID);
		assertTrue(log().contains("MyHS getsystems user admin: 1 system(s)"));
		assertTrue(log().contains("login admin ok"));
		// With one system and no tunnel, no MyHS AUTHENTICATE step appears, unlike the tunnel test
		// below.
		assertFalse(log().contains("AUTHENTICATE admin"));
	}

	@Test
	public void severalSystemsShowTheChooserAndTheChoiceConnectsThroughTheTunnel() throws Exception {
		TestSupport.field("systems").setInt(null, 2);
		TestSupport.field("tunnel").setBoolean(null, true);
		launch("admin");
		assertTrue(TestSupport.waitFor(() -> dialog() != null, 20000));
		assertArrayEquals(new CharSequence[] {"Evra Home 1", "Evra Home 2", "Cancel"}, shadowOf(dialog()).getItems());
		// Item 1 is the second system, "Evra Home 2", whose license ID ends in "-2". "Cancel" is
		// always the last item.
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(TestSupport.waitFor(MyHSTest::mainShown, 20000));
		assertEquals("EVRA-0001-2", TCP.myHSSelectedLicenseID);
		assertTrue(log().contains("MyHS AUTHENTICATE admin ok"));
		assertTrue(log().contains("login admin ok"));
	}

	@Test
	public void wrongPasswordShowsTheRegisterDialogAndOkRetries() throws Exception {
		launch("wrong");
		assertTrue(TestSupport.waitFor(() -> dialog() != null, 20000));
		String text = shadowOf(dialog()).getMessage().toString();
		assertTrue(text, text.startsWith("Unable to connect with MyEvraVan service") && text.endsWith("Bad login or system(s) off line"));
		assertNull(Utils.lastScreenDisplayed);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A split length of 3 means two refusals: the first attempt and the retry started by OK.
		assertTrue(TestSupport.waitFor(() -> log().split("getsystems user admin: refused", -1).length == 3, 20000));
	}
}
