/*
 * Builds a small design in memory, loads it through TestSupport.load and checks how screens are
 * built and switched. The DESIGN constant describes five screens and their widgets. setUp parses
 * it, seeds the screen history with Main and builds Main, so each test starts on Main. Tests then
 * tap widgets and read the shared static state in Utils (the current screen, the popup dialog, the
 * passcode flag, the screen history) to check popups, back navigation, passcode screens, scaling
 * and text substitution.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.evravan.hstouch.component.LabelWidget;
import com.evravan.hstouch.component.TextBoxWidget;
import com.evravan.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screens, show/popup/close actions, passcode screens, scaling and replacement variables. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Widget XML for one label. Its text is "w" plus the id, its top is 20 and its size is 50x30.
	 * The given action XML goes under Actions_DeActive, which is what the tests expect a tap to
	 * run.
	 */
	static String label(int id, String screen, String z, int left, String actions) {
		return "<anyType><WidgetType>HS_Label</WidgetType><ID>" + id + "</ID><ScreenName>" + screen + "</ScreenName><Text>w" + id
				+ "</Text><FontSize>10</FontSize><ZOrder>" + z + "</ZOrder><Left>" + left + "</Left><Top>20</Top><Width>50</Width>"
				+ "<Height>30</Height><Actions_DeActive>" + actions + "</Actions_DeActive></anyType>";
	}

	/**
	 * One TouchAction with the given code and its string argument.
	 */
	static String action(int code, String s) {
		return "<TouchAction><Action>" + code + "</Action><ActString>" + s + "</ActString></TouchAction>";
	}

	static String screen(String title, String passcode) {
		return "<anyType><objtype>ScreenData</objtype><ScreenTitle>" + title + "</ScreenTitle><Passcode>" + passcode + "</Passcode></anyType>";
	}

	/**
	 * Design of 160x235 with AutoScale on. Labels 1 and 3 open Popup and Secret on top of Main,
	 * and label 2 switches to Second. Labels 10 and 41 close their own screen. Secret carries
	 * passcode 42, and the Passcode screen holds text box 40, where the code is typed.
	 */
	static final String DESIGN = "<ArrayOfAnyType><anyType><objtype>AppData</objtype><DefaultWidth>160</DefaultWidth>"
			+ "<DefaultHeight>235</DefaultHeight><FontScaling>1</FontScaling><AutoScale>true</AutoScale><Zipcode>12345</Zipcode></anyType>"
			+ screen("Main", "") + screen("Popup", "") + screen("Second", "") + screen("Secret", "42") + screen("Passcode", "")
			+ label(1, "Main", "Front", 10, action(70, "Popup")) + label(2, "Main", "Back", 5, action(60, "Second"))
			+ label(3, "Main", "Back", 70, action(70, "Secret")) + label(10, "Popup", "Back", 0, action(80, "Popup"))
			+ label(20, "Second", "Back", 0, "") + label(30, "Secret", "Back", 0, "")
			+ "<anyType><WidgetType>HS_TextBox</WidgetType><ID>5</ID><ScreenName>Main</ScreenName><FontSize>10</FontSize><ZOrder>Front</ZOrder></anyType>"
			+ "<anyType><WidgetType>HS_TextBox</WidgetType><ID>40</ID><ScreenName>Passcode</ScreenName><FontSize>10</FontSize></anyType>"
			+ label(41, "Passcode", "Back", 60, action(80, "Passcode")) + "</ArrayOfAnyType>";

	Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before loading and building, so the shared static state refers to this test's
		// activity.
		Utils.win = activity;
		TestSupport.load(activity, "screens.xml", DESIGN);
		// screenList is static, so clearing it keeps one test's screens from carrying into the
		// next. Main at its bottom is where back returns to.
		Utils.screenList.clear();
		Utils.screenList.add("Main");
		Utils.BuildScreen("Main", activity, 0, false, false);
	}

	static View view(int id) {
		return ((LabelWidget) Registry.getWidgetByID(id)).button;
	}

	@Test
	public void mainScreenBuildsInZOrderAtScaledPositions() {
		RelativeLayout rl = (RelativeLayout) Utils.MainViewSv.getChildAt(0);
		assertEquals("Main", rl.getTag());
		// the display is 320x470, the design 160x235: everything doubles
		assertEquals(2f, Utils.scaleW, 0.001);
		assertEquals(200, Utils.fixSizeH(100));
		assertEquals(20f, Utils.fixSizeFont(10), 0.001);
		// "Back" widgets come before the "Front" ones
		assertEquals(view(2), rl.getChildAt(0));
		assertEquals(view(3), rl.getChildAt(1));
		assertEquals(view(1), rl.getChildAt(2));
		assertEquals(((TextBoxWidget) Registry.getWidgetByID(5)).et, rl.getChildAt(3));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view(1).getLayoutParams();
		assertEquals(20, lp.leftMargin);
		assertEquals(40, lp.topMargin);
		assertEquals(100, lp.width);
		// Only the four Main widgets (labels 1, 2, 3 and text box 5) are live. Label 20 belongs to
		// Second and is not in view.
		assertEquals(4, Utils.widgets.size());
		assertTrue(Utils.isWidgetInView(1));
		assertFalse(Utils.isWidgetInView(20));
	}

	@Test
	public void popupClosesAndBackReturnsToThePreviousScreen() {
		// Label 1 opens Popup as a dialog over Main. Label 10 closes it again and leaves the
		// history holding just Main.
		TestSupport.tap(view(1));
		assertTrue(Utils.MainViewDl.isShowing());
		assertTrue(Utils.isWidgetInView(10));
		TestSupport.tap(view(10));
		assertFalse(Utils.MainViewDl.isShowing());
		assertEquals("[Main]", Utils.screenList.toString());
		assertFalse(Utils.isWidgetInView(10));

		// Label 2 replaces Main with Second. The first back key returns to Main once the looper
		// runs. The second, with only Main left, finishes the activity.
		TestSupport.tap(view(2));
		assertEquals("Second", Utils.lastScreenDisplayed.screenTitle);
		Utils.handleBackKey(activity);
		TestSupport.idle();
		assertEquals("Main", Utils.lastScreenDisplayed.screenTitle);
		assertFalse(activity.isFinishing());
		Utils.handleBackKey(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void passcodeScreenOpensItsTargetOnlyAfterTheRightCode() {
		TextBoxWidget code = (TextBoxWidget) Registry.getWidgetByID(40);
		// Label 3 asks for Secret, which has a passcode, so the Passcode screen comes up first and
		// the waiting flag is set. A wrong code followed by label 41 closes it without opening
		// Secret and clears the flag.
		TestSupport.tap(view(3));
		assertTrue(Utils.WaitingForPasscode);
		assertTrue(Utils.isWidgetInView(41));
		code.et.setText("41");
		TestSupport.tap(view(41));
		assertFalse(Utils.isWidgetInView(30));
		assertFalse(Utils.WaitingForPasscode);

		// The same steps with the right code open Secret.
		TestSupport.tap(view(3));
		code.et.setText("42");
		TestSupport.tap(view(41));
		// action 70 asked for the screen on top of this one
		assertTrue(Utils.MainViewDl.isShowing());
		assertTrue(Utils.isWidgetInView(30));
	}

	@Test
	public void sizesStayAsDesignedWithoutAutoScale() {
		// Both the design's AutoScale and the user preference are switched off, and the rebuild
		// recomputes the scale, so 100 design units stay 100 pixels.
		Registry.getAppData().autoScale = false;
		Preferences.autosize = false;
		Utils.BuildScreen("Second", activity, 0, false, false);
		assertEquals(100, Utils.fixSizeW(100));
	}

	@Test
	public void replacementVariablesAreFilled() {
		// SetPreferences reads server 1's address from the stored preferences, and serverIndex 1
		// selects it for [SERVERIP]. [ZIPCODE] comes from the design's AppData.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ip_1", "10.1.2.3").commit();
		Preferences.SetPreferences(activity);
		TCP.serverIndex = 1;
		// The expected date and time are formatted from one captured moment, as yyyy-MM-dd and
		// HH:mm.
		Date now = new Date();
		assertEquals("zip 12345 at 10.1.2.3", Utils.replacementVars("zip [ZIPCODE] at [SERVERIP]"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now) + " " + new SimpleDateFormat("HH:mm").format(now),
				Utils.replacementVars("[DATE] [TIME]"));
		// Text without placeholders comes back unchanged.
		assertEquals("plain", Utils.replacementVars("plain"));
	}
}
