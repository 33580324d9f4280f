/*
 * Robolectric tests that tap widgets by ID and check what each touch action code does: device and
 * event commands reaching a test server, script calls, widget changes, a delayed popup, speech,
 * sound, the menu, exit, and widget, window and intent actions. The first two tests start the
 * server and launch MainActivity to its main screen, while the third builds a screen in a bare
 * Activity from the inline DESIGN without starting the server. Every tap goes through view, which
 * looks the widget up in Registry, and the tests share static state in Utils, Registry and TCP, so
 * tearDown disconnects after each one.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.evravan.hstouch.component.*;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The touch actions of BaseWidget.HandleActionReal reach their results, the menu among them. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	/**
	 * Runs after every test, including the third, which never starts a server, so
	 * TestSupport.disconnect is called either way.
	 */
	@After
	public void tearDown() {
		TestSupport.disconnect();
	}

	/**
	 * Picks the view that takes taps: iv for images, et for text boxes, otherwise the button of a
	 * LabelWidget; a trackbar ID throws ClassCastException, and an unknown ID gives null, which
	 * passes the cast and then throws NullPointerException on .button.
	 */
	static View view(int id) {
		BaseWidget w = Registry.getWidgetByID(id);
		return w instanceof ImageWidget ? ((ImageWidget) w).iv : w instanceof TextBoxWidget ? ((TextBoxWidget) w).et : ((LabelWidget) w).button;
	}

	static void tap(int id) {
		TestSupport.tap(view(id));
	}

	/**
	 * Reads a label's shown text, which action 45 rewrites.
	 */
	static String text(int id) {
		return ((LabelWidget) Registry.getWidgetByID(id)).button.getText().toString();
	}

	static ImageWidget image(int id) {
		return (ImageWidget) Registry.getWidgetByID(id);
	}

	/**
	 * Port 0 for both the command and HTTP ports is the usual way to ask for any free port.
	 */
	static MainActivity launch() throws Exception {
		TestSupport.startServer("--port", "0", "--http-port", "0");
		return TestSupport.launchToMainScreen();
	}

	@Test
	public void deviceEventScriptAndWidgetActionsReachTheirResults() throws Exception {
		launch();
		// 55 controls the porch light, 57 runs an event
		tap(14);
		// The device status comes back from the server, so the check is polled with waitFor rather
		// than asserted once.
		assertTrue(TestSupport.waitFor(() -> Registry.devMap.get("K12").Status.status.equals("Off"), 10000));
		tap(13);
		assertTrue(TestSupport.waitFor(() -> Registry.devMap.get("K12").Status.status.equals("On"), 10000));
		tap(21);
		tap(203);
		assertTrue(TestSupport.serverLog().contains("TRIGGEREVENT|2|All Lights Off"));
		tap(204);
		tap(30);
		assertEquals("Tools", Utils.lastScreenDisplayed.screenTitle);

		// 47: the trackbar's position (a quarter) sets the image's alpha
		TrackbarWidget level = (TrackbarWidget) Registry.getWidgetByID(1103);
		assertTrue(TestSupport.waitFor(() -> level.rl.getWidth() > 0, 10000));
		// Aims a quarter of the way along the thumb's travel, measured from the thumb's centre,
		// plus one pixel; with a 100 px bar and a 20 px thumb, x = 10 + 80/4 + 1 = 31.
		int thumb = level.rl.getChildAt(0).getWidth(), x = thumb / 2 + (level.rl.getWidth() - thumb) / 4 + 1;
		long t = SystemClock.uptimeMillis();
		// The down and up events share x and are 50 ms apart, which makes a single tap on the bar.
		level.rl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		level.rl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		TestSupport.idle();
		assertEquals(25, level.value);
		// A quarter of the full alpha: 255 * 25 / 100 = 63 in integer arithmetic.
		assertEquals(63, image(1104).iv.getImageAlpha());

		// 58: the script gets the text box, drop list (text and value) and trackbar values
		((TextBoxWidget) Registry.getWidgetByID(1101)).et.setText("Hi");
		((DropListWidget) Registry.getWidgetByID(1102)).sp.setSelection(1);
		// Lets the drop list's new selection be handled before the script action reads it.
		TestSupport.idle();
		tap(1110);
		assertTrue(TestSupport.waitFor(() -> TestSupport.serverLog().contains("SCRIPT run: notify.vb Main(Hi, Porch=porch, 25)"), 10000));

		// 53 appends to the text box; 45 sets the label's text with its variables filled
		tap(1111);
		assertEquals("Hi!", ((TextBoxWidget) Registry.getWidgetByID(1101)).et.getText().toString());
		tap(1114);
		// The label's time variable is filled in as two-digit hours and minutes.
		assertTrue(text(1105).matches("Set at \\d\\d:\\d\\d"));

		// 40 hides the image (it stays hidden when the screen's widgets redraw), 50 shows it
		tap(1112);
		assertEquals(View.INVISIBLE, image(1104).iv.getVisibility());

		// 90 waits a second, then 70 shows the Info popup; closing it redraws the screen
		tap(1117);
		// Action 90 delays the popup, so widget 950 is not yet shown right after the tap.
		assertFalse(Utils.isWidgetInView(950));
		// Advances the main looper 1100 ms, 100 ms past the one-second wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(Utils.MainViewDl.isShowing());
		assertTrue(Utils.isWidgetInView(950));
		// Remembers when label 1105 last updated, so a later value proves the screen redrew after
		// the popup closed.
		long drawn = Registry.getWidgetByID(1105).lastUpdateMillis;
		tap(953);
		assertFalse(Utils.MainViewDl.isShowing());
		assertTrue(TestSupport.waitFor(() -> Registry.getWidgetByID(1105).lastUpdateMillis != drawn, 10000));
		// The hidden image stays hidden through that redraw.
		assertEquals(View.INVISIBLE, image(1104).iv.getVisibility());
		tap(1113);
		assertEquals(View.VISIBLE, image(1104).iv.getVisibility());
	}

	@Test
	public void listenPlayMenuAndExitActionsReachTheirResults() throws Exception {
		MainActivity a = launch();
		ShadowActivity sa = shadowOf(a);
		// Opens the Tools screen, as the first test checks, where the 1100-range widgets are.
		tap(30);

		// 103 asks for speech; its result goes to the server as a voice command
		tap(1116);
		ShadowActivity.IntentForResult listen = sa.getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lights on")));
		// Hands the recognizer's result back to the activity as if speech had been heard.
		sa.receiveResult(listen.intent, Activity.RESULT_OK, heard);
		assertTrue(TestSupport.waitFor(() -> TestSupport.serverLog().contains("VOICE command: lights on"), 10000));

		// 100 plays the deployed WAV file
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		tap(1115);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Utils.mp).getState());
		// Returns the shared player to its idle state.
		Utils.mp.reset();

		// 102 opens the menu (Settings, Exit)
		tap(1119);
		Menu[] opened = new Menu[1];
		Window.Callback cb = a.getWindow().getCallback();
		// Wraps the window callback so the Menu passed to onMenuOpened, its second argument, is
		// captured, while every call still goes on to the original callback; the one-slot array
		// lets the lambda store it.
		a.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class<?>[] {Window.Callback.class},
				(p, m, args) -> {
					if (m.getName().equals("onMenuOpened"))
						opened[0] = (Menu) args[1];
					return m.invoke(cb, args);
				}));
		tap(31);
		// Opening the menu is not immediate, so the test polls until the callback has seen it.
		assertTrue(TestSupport.waitFor(() -> opened[0] != null, 10000));
		assertEquals("Settings", opened[0].getItem(0).getTitle().toString());
		assertEquals("Exit", opened[0].getItem(1).getTitle().toString());

		// 81 exits
		tap(30);
		tap(1118);
		// Action 81 finishes the activity.
		assertTrue(a.isFinishing());
	}

	/**
	 * Left is three times the ID, so each label gets its own position, e.g. ID 5 at 15; actions go
	 * in Actions_DeActive.
	 */
	static String label(int id, String actions) {
		return "<anyType><WidgetType>HS_Label</WidgetType><ID>" + id + "</ID><ScreenName>Main</ScreenName><Text>w" + id
				+ "</Text><FontSize>10</FontSize><Left>" + (id * 3) + "</Left><Top>10</Top><Width>20</Width><Height>20</Height>"
				+ "<Actions_DeActive>" + actions + "</Actions_DeActive></anyType>";
	}

	/**
	 * Target 0 is used for actions that act on no widget.
	 */
	static String action(int code, String s, int target) {
		return "<TouchAction><Action>" + code + "</Action><ActString>" + s + "</ActString><ActControlID>" + target + "</ActControlID></TouchAction>";
	}

	/**
	 * One Main screen with text box 1, image 6, drop list 15, trackbar 16 (0 to 100, starting at
	 * 50) and labels carrying one action each; labels 17 and 18 get an ActValue of 10 and 20
	 * inserted after their Action element.
	 */
	static final String DESIGN = "<ArrayOfAnyType><anyType><objtype>AppData</objtype><FontScaling>1</FontScaling></anyType>"
			+ "<anyType><objtype>ScreenData</objtype><ScreenTitle>Main</ScreenTitle></anyType>"
			+ "<anyType><WidgetType>HS_TextBox</WidgetType><ID>1</ID><ScreenName>Main</ScreenName><Width>50</Width><Height>20</Height>"
			+ "<FontSize>10</FontSize><Text>abc</Text></anyType>"
			+ label(2, action(54, "", 1)) + label(3, action(51, "", 5)) + label(4, action(52, "", 5)) + label(5, action(45, "hit", 5))
			+ "<anyType><WidgetType>HS_Image</WidgetType><ID>6</ID><ScreenName>Main</ScreenName><Width>20</Width><Height>20</Height>"
			+ "<ImageFile>a.png</ImageFile></anyType>"
			+ label(7, action(42, "b.png", 6)) + label(8, action(101, "30", 0)) + label(9, action(89, "0.4", 0))
			+ label(10, action(82, "http://127.0.0.1/page", 0)) + label(11, action(82, "HSTouch", 0))
			+ label(12, action(82, "No Such App", 0)) + label(13, action(83, "", 0)) + label(14, action(40, "", 15))
			+ "<anyType><WidgetType>HS_DropList</WidgetType><ID>15</ID><ScreenName>Main</ScreenName><Width>50</Width><Height>20</Height>"
			+ "<FontSize>10</FontSize><SelectText><string>x</string></SelectText></anyType>"
			+ "<anyType><WidgetType>HS_TrackBar</WidgetType><ID>16</ID><ScreenName>Main</ScreenName><Width>100</Width><Height>20</Height>"
			+ "<Maximum>100</Maximum><Minimum>0</Minimum><_InitialValue>50</_InitialValue></anyType>"
			+ label(17, action(38, "", 16).replace("</Action>", "</Action><ActValue>10</ActValue>"))
			+ label(18, action(39, "", 16).replace("</Action>", "</Action><ActValue>20</ActValue>")) + "</ArrayOfAnyType>";

	/**
	 * Writes a blank PNG of the given size; b.png is 12 px wide against a.png's 5, so the image's
	 * width shows which file is loaded.
	 */
	static void png(String name, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(FileUtils.getActualPath(name))) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void actionsOutsideTheStandInDesignReachTheirResults() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.win = a;
		TCP.cbHandler = null;
		png("a.png", 5, 5);
		png("b.png", 12, 7);
		TestSupport.load(a, "actions.xml", DESIGN);
		Utils.screenList.clear();
		Utils.screenList.add("Main");
		// Builds the screen directly, without MainActivity.
		Utils.BuildScreen("Main", a, 0, false, false);
		TestSupport.idle();

		// 54 clears the text box
		tap(2);
		assertEquals("", ((TextBoxWidget) Registry.getWidgetByID(1)).et.getText().toString());
		// 51 disables a label (its own action no longer runs), 52 enables it again
		tap(3);
		// Label 5 is disabled, so its own action 45 does not run and its text stays w5.
		tap(5);
		assertEquals("w5", text(5));
		tap(4);
		tap(5);
		assertEquals("hit", text(5));
		// 40 hides a drop list too
		tap(14);
		assertEquals(View.INVISIBLE, ((DropListWidget) Registry.getWidgetByID(15)).sp.getVisibility());
		// 42 shows another image file
		tap(7);
		// The new image loads asynchronously; a width of 12 shows b.png replaced a.png.
		assertTrue(TestSupport.waitFor(() -> image(6).iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image(6).iv.getDrawable()).getBitmap().getWidth() == 12, 10000));
		// 101 sets the player's volume, 89 the screen brightness
		if (Utils.mp == null)
			Utils.mp = new android.media.MediaPlayer();
		tap(8);
		// The action string 30 becomes a volume of 0.3.
		assertEquals(0.3f, shadowOf(Utils.mp).getLeftVolume(), 0.001);
		tap(9);
		assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001);
		// 82 opens a URL, launches an app by its label, or says that it is not there
		ShadowActivity sa = shadowOf(a);
		tap(10);
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/page", i.getDataString());
		tap(11);
		assertEquals(MainActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		// Empties the queue, so only the message caused by tapping 12 can match.
		TCP.messageQ.clear();
		tap(12);
		assertTrue(TCP.messageQ.contains("Application No Such App not found"));
		// 83 minimises
		tap(13);
		assertTrue(sa.isTaskMovedToBack());
		// 38 and 39 move a trackbar down and up by their step
		TrackbarWidget level = (TrackbarWidget) Registry.getWidgetByID(16);
		assertEquals(50, level.value);
		tap(17);
		// Action 38 with ActValue 10 moves the trackbar from 50 to 40.
		assertEquals(40, level.value);
		tap(18);
		// Action 39 with ActValue 20 moves it from 40 to 60.
		assertEquals(60, level.value);
	}
}
