/*
 * Builds one Main screen and checks each widget's placement, drawn value and actions. The screen
 * holds a group with a member label, a progress bar, a text box, a drop list, two images, a value
 * label, an HTML label, two list boxes and two trackbars. setUp writes a 12x7 PNG and copies a GIF
 * into the app's files, loads the design, puts one device value into Registry.devMap and builds
 * Main, so widgets tied to that device draw 50 on first build. Most action checks read label 9's
 * text, because the set-text action used by the group and the text box writes there.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.evravan.hstouch.component.*;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;

/** The group, progress, text box and drop list widgets, the image widget's background load, and labels, lists and trackbars. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * A TouchAction that the tests expect to put the given text into label 9, the control named by
	 * ActControlID.
	 */
	static String setText(String text) {
		return "<TouchAction><Action>45</Action><ActString>" + text + "</ActString><ActControlID>9</ActControlID></TouchAction>";
	}

	/**
	 * List data for the list boxes: a single row shown as One, with value 1.
	 */
	static final String ROWS = "<HS_Status_Type_DeSel>1</HS_Status_Type_DeSel><SelectText><string>One</string></SelectText><SelectValue><string>1</string></SelectValue>";

	/**
	 * The group sits at 30,40, and label 9 is its member at 5,6. Progress 2 and labels 20 and 21
	 * read the status of device 7. Drop list 4 pairs Low and High with 10 and 90, and its change
	 * action targets image 5. Trackbar 24 is vertical over -10..30, and trackbar 25 is horizontal
	 * over -10..10 with its ends inverted.
	 */
	static final String DESIGN = "<ArrayOfAnyType><anyType><objtype>AppData</objtype><FontScaling>1</FontScaling></anyType>"
			+ "<anyType><objtype>ScreenData</objtype><ScreenTitle>Main</ScreenTitle></anyType>"
			+ "<anyType><WidgetType>WidgetGroup</WidgetType><ID>1</ID><MyName>grp</MyName><ScreenName>Main</ScreenName><Left>30</Left>"
			+ "<Top>40</Top><Width>100</Width><Height>100</Height><Actions_Active>" + setText("group") + "</Actions_Active></anyType>"
			+ "<anyType><WidgetType>HS_Label</WidgetType><ID>9</ID><ScreenName>Main</ScreenName><MemberOfGroupName>grp</MemberOfGroupName>"
			+ "<Left>5</Left><Top>6</Top><Width>50</Width><Height>30</Height><FontSize>10</FontSize><Text>x</Text></anyType>"
			+ "<anyType><WidgetType>HS_Progress</WidgetType><ID>2</ID><ScreenName>Main</ScreenName><Width>100</Width><Height>10</Height>"
			+ "<Minimum>0</Minimum><Maximum>200</Maximum><HS_Status_Ref_DeSel>7</HS_Status_Ref_DeSel><HS_Status_Type_DeSel>3</HS_Status_Type_DeSel></anyType>"
			+ "<anyType><WidgetType>HS_TextBox</WidgetType><ID>3</ID><ScreenName>Main</ScreenName><Width>100</Width><Height>30</Height>"
			+ "<FontSize>10</FontSize><Text>hello</Text><Actions_Change>" + setText("changed") + "</Actions_Change></anyType>"
			+ "<anyType><WidgetType>HS_DropList</WidgetType><ID>4</ID><ScreenName>Main</ScreenName><Width>100</Width><Height>30</Height>"
			+ "<FontSize>10</FontSize><SelectText><string>Low</string><string>High</string></SelectText>"
			+ "<SelectValue><string>10</string><string>90</string></SelectValue>"
			+ "<Actions_Change><TouchAction><Action>63</Action><ActControlID>5</ActControlID></TouchAction></Actions_Change></anyType>"
			+ "<anyType><WidgetType>HS_Image</WidgetType><ID>5</ID><ScreenName>Main</ScreenName><Width>20</Width><Height>20</Height>"
			+ "<ImageFile>pic.png</ImageFile><HS_Status_DeSel_KeyString>day|1</HS_Status_DeSel_KeyString></anyType>"
			+ "<anyType><WidgetType>HS_Image</WidgetType><ID>6</ID><ScreenName>Main</ScreenName><Width>20</Width><Height>20</Height>"
			+ "<ImageFile>logo.gif</ImageFile></anyType>"
			+ "<anyType><WidgetType>HS_Label</WidgetType><ID>20</ID><ScreenName>Main</ScreenName><Width>60</Width><Height>20</Height><FontSize>10</FontSize>"
			+ "<HS_Status_Ref_DeSel>7</HS_Status_Ref_DeSel><HS_Status_Type_DeSel>3</HS_Status_Type_DeSel>"
			+ "<ValueStatusModifierType>Divide</ValueStatusModifierType><ValueStatusModifierNumber>20</ValueStatusModifierNumber></anyType>"
			+ "<anyType><WidgetType>HS_Label</WidgetType><ID>21</ID><ScreenName>Main</ScreenName><Width>60</Width><Height>20</Height><_IsHTML>true</_IsHTML>"
			+ "<Text>x</Text><HS_Status_Ref_DeSel>7</HS_Status_Ref_DeSel><HS_Status_Type_DeSel>2</HS_Status_Type_DeSel></anyType>"
			+ "<anyType><WidgetType>HS_ListBox</WidgetType><ID>22</ID><ScreenName>Main</ScreenName><MemberOfGroupName>none</MemberOfGroupName>"
			+ "<Width>100</Width><Height>60</Height><FontSize>10</FontSize>" + ROWS + "</anyType>"
			+ "<anyType><WidgetType>HS_ListBox</WidgetType><ID>23</ID><ScreenName>Main</ScreenName><Width>100</Width><Height>60</Height>" + ROWS + "</anyType>"
			+ "<anyType><WidgetType>HS_TrackBar</WidgetType><ID>24</ID><ScreenName>Main</ScreenName><Width>20</Width><Height>120</Height>"
			+ "<_Orientation>Vertical</_Orientation><Minimum>-10</Minimum><Maximum>30</Maximum><PointerImageFile>pic.png</PointerImageFile></anyType>"
			+ "<anyType><WidgetType>HS_TrackBar</WidgetType><ID>25</ID><ScreenName>Main</ScreenName><Width>120</Width><Height>20</Height><_Orientation>Horizontal</_Orientation>"
			+ "<_InvertMinMax>true</_InvertMinMax><Minimum>-10</Minimum><Maximum>10</Maximum><PointerImageFile>pic.png</PointerImageFile></anyType></ArrayOfAnyType>";

	Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.win = activity;
		// pic.png is 12 pixels wide, which the image test checks to tell the decoded file from any
		// other drawable.
		try (FileOutputStream out = new FileOutputStream(FileUtils.getActualPath("pic.png"))) {
			Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The GIF is read by a path relative to the working directory, from the server's design
		// folder.
		Files.copy(Paths.get("stubs/server/data/design/logo.gif"), new File(FileUtils.getActualPath("logo.gif")).toPath());
		TestSupport.load(activity, "widgets.xml", DESIGN);
		// Device value 50 is in place before the build, so the first draw of progress 2 shows it.
		DeviceInfo dv = new DeviceInfo();
		dv.Value = 50;
		Registry.devMap.put("K7", dv);
		Utils.screenList.add("Main");
		Utils.BuildScreen("Main", activity, 0, false, false);
		// Runs the work the build posted to the main looper before any test reads the views.
		TestSupport.idle();
	}

	/**
	 * Label 9 is where the set-text actions write, so its text shows which action ran.
	 */
	static String labelText() {
		return ((LabelWidget) Registry.getWidgetByID(9)).button.getText().toString();
	}

	@Test
	public void groupPlacesItsMembersAndRunsItsActions() {
		GroupWidget group = (GroupWidget) Registry.getWidgetByID(1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((LabelWidget) Registry.getWidgetByID(9)).button.getLayoutParams();
		// Member positions are offsets from the group: 30 + 5 = 35 and 40 + 6 = 46.
		assertEquals(35, lp.leftMargin);
		assertEquals(46, lp.topMargin);
		// A tap on the group's image runs its Actions_Active.
		TestSupport.tap(group.iv);
		assertEquals("group", labelText());
		group.HideUnHide(true);
		assertFalse(group.iv.isShown());
	}

	@Test
	public void progressShowsTheDeviceValue() {
		ProgressWidget progress = (ProgressWidget) Registry.getWidgetByID(2);
		assertEquals(50, progress.pb.getProgress());
		assertEquals(200, progress.pb.getMax());
		// Draw reads the device value again, so the bar moves to 150 of 200.
		Registry.devMap.get("K7").Value = 150;
		progress.Draw(false, activity);
		assertEquals(150, progress.pb.getProgress());
	}

	@Test
	public void textBoxRunsItsChangeActionsWhenTheEditEnds() {
		TextBoxWidget box = (TextBoxWidget) Registry.getWidgetByID(3);
		assertEquals("hello", box.et.getText().toString());
		box.et.setText("abc");
		// The Done editor action ends the edit and runs Actions_Change. idle lets the posted work
		// finish before the label is read.
		box.et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestSupport.idle();
		assertEquals("changed", labelText());
	}

	@Test
	public void dropListChoiceSetsItsValueAndRunsItsActions() {
		DropListWidget drop = (DropListWidget) Registry.getWidgetByID(4);
		assertEquals("Low", drop.text);
		// idle delivers the selection before the text, value and index are checked.
		drop.sp.setSelection(1);
		TestSupport.idle();
		assertEquals("High", drop.text);
		assertEquals("90", drop.selectedValue);
		assertEquals(1, drop.SelectedIndex);
		// action 63 put the chosen value into the image's key string
		assertEquals("90|1", Registry.getWidgetByID(5).hsStatusDeSelKeyString);
	}

	@Test
	public void imagesShowTheirFileAfterTheBackgroundLoad() throws Exception {
		ImageWidget png = (ImageWidget) Registry.getWidgetByID(5);
		ImageWidget gif = (ImageWidget) Registry.getWidgetByID(6);
		// Images load in the background, so the test pumps the looper for up to five seconds until
		// both have drawables.
		assertTrue(TestSupport.waitFor(() -> png.iv.getDrawable() != null && gif.iv.getDrawable() != null, 5000));
		assertEquals(12, ((BitmapDrawable) png.iv.getDrawable()).getBitmap().getWidth());
		// A .gif file is shown through a GifDrawable.
		assertTrue(gif.iv.getDrawable() instanceof GifDrawable);
	}

	@Test
	public void valueAndHtmlLabelsDrawTheirStatus() {
		LabelWidget value = (LabelWidget) Registry.getWidgetByID(20);
		// Label 20 divides the status value by 20: 201 / 20 = 10.05.
		Registry.devMap.get("K7").Value = 201;
		value.Draw(false, activity);
		assertEquals("10.05", value.button.getText().toString());
		// an HTML label with an image status still shows its web view
		boolean shown = false;
		// Scans the current screen's layout for any WebView child.
		for (int i = 0; i < Utils.lastScreenDisplayed.rl.getChildCount(); i++)
			shown |= Utils.lastScreenDisplayed.rl.getChildAt(i) instanceof android.webkit.WebView;
		assertTrue(shown);
	}

	@Test
	public void listBoxesShowTheirRowsOutsideAGroupAndWithoutAFontSize() {
		// List box 22 names a group the design does not contain, yet it is still attached to a
		// parent. List box 23 has no FontSize, yet it still shows rows.
		assertNotNull(((ListBoxWidget) Registry.getWidgetByID(22)).rl.getParent());
		assertTrue(((ListBoxWidget) Registry.getWidgetByID(23)).currentListView.getChildCount() > 0);
	}

	/**
	 * Presses and releases at x, y on the bar's layout, then returns the value the bar took.
	 */
	static int touch(int id, float x, float y) {
		TrackbarWidget bar = (TrackbarWidget) Registry.getWidgetByID(id);
		long t = android.os.SystemClock.uptimeMillis();
		bar.rl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		bar.rl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		return bar.value;
	}

	@Test
	public void trackbarsWithANegativeMinimumGiveValuesInTheirRange() {
		// the top of a vertical -10..30 bar is its maximum
		assertEquals(30, touch(24, 10, 0));
		// the low end of an inverted -10..10 bar is its maximum
		assertEquals(10, touch(25, 0, 10));
	}
}
