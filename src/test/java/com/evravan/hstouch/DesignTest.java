/*
 * Parses design XML into Registry without a server. setUp builds a plain Activity and sets the
 * statics that loading needs: Utils.win, a TCP.cbHandler on the main looper, the connection mode
 * and server index 1. Each test loads through TestSupport.load and reads screens and widgets back
 * from Registry. A second load is checked to replace the first rather than add to it. SENDFILE
 * commands go straight to TCP.handleCommand to check that a file is written only on commit and
 * never outside the config folder.
 */
package com.evravan.hstouch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.evravan.hstouch.component.*;
import com.evravan.hstouch.xml.ConfigParser;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A design file parses into Registry, a second one replaces it, SENDFILE deploys files. */
@RunWith(RobolectricTestRunner.class)
public class DesignTest {
	/**
	 * Widget 1 names its screen "MAIN" while the screen is titled "Main", which the
	 * case-insensitive lookup below relies on. Widgets 1 and 2 are on Main, and widgets 3 and 4
	 * are on the passcode-protected Secret screen.
	 */
	static final String DESIGN = """
		<ArrayOfAnyType>
		 <anyType><objtype>AppData</objtype><DefaultWidth>320</DefaultWidth><DefaultHeight>480</DefaultHeight>
		  <FontScaling>1</FontScaling><PasscodeTimeout>2</PasscodeTimeout></anyType>
		 <anyType><objtype>ScreenData</objtype><ScreenTitle>Main</ScreenTitle><BackColor>-1</BackColor></anyType>
		 <anyType><objtype>ScreenData</objtype><ScreenTitle>Secret</ScreenTitle><Passcode>1234</Passcode></anyType>
		 <anyType><WidgetType>HS_Label</WidgetType><ID>1</ID><ScreenName>MAIN</ScreenName><Text>Lamp</Text><FontSize>12</FontSize>
		  <HS_Status_Ref_DeSel>5</HS_Status_Ref_DeSel>
		  <Actions_Active><TouchAction><Action>70</Action><ActString>Secret</ActString></TouchAction></Actions_Active>
		  <StatusColors><StatusColor><SCMatchMode>MatchStatus</SCMatchMode><SCStatus>On</SCStatus><SCFontColor>-256</SCFontColor>
		   <SCBackColor>-16777216</SCBackColor><SCAltText>Lit</SCAltText></StatusColor></StatusColors></anyType>
		 <anyType><WidgetType>HS_Image</WidgetType><ID>2</ID><ScreenName>Main</ScreenName><ImageFile>on.png</ImageFile>
		  <StatusImages><StatusImage><SIMatchMode>Value</SIMatchMode><SIValue>1-100</SIValue><SIImageFile>on.png</SIImageFile></StatusImage></StatusImages></anyType>
		 <anyType><WidgetType>HS_ListBox</WidgetType><ID>3</ID><ScreenName>Secret</ScreenName><FontSize>10</FontSize>
		  <SelectText><string>Low</string><string>High</string></SelectText><SelectValue><string>10</string><string>90</string></SelectValue></anyType>
		 <anyType><WidgetType>HS_TextBox</WidgetType><ID>4</ID><ScreenName>Secret</ScreenName>
		  <Actions_Change><TouchAction><Action>45</Action><ActString>x</ActString><ActControlID>1</ActControlID></TouchAction></Actions_Change></anyType>
		</ArrayOfAnyType>
		""";

	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.win = activity;
		// Callbacks posted to this handler run when Robolectric idles the main looper.
		TCP.cbHandler = new Handler(Looper.getMainLooper());
		Preferences.selectedConnectionMode = "Server 1";
		TCP.serverIndex = 1;
	}

	void load(String name, String xml) throws Exception {
		TestSupport.load(activity, name, xml);
	}

	@Test
	public void designParsesIntoRegistry() throws Exception {
		load("a.xml", DESIGN);
		assertTrue(TCP.xmlLoaded);
		assertEquals(320, Registry.getAppData().defaultWidth);
		assertEquals(2, Registry.getAppData().passcodeTimeout);
		// Index 1 is the second ScreenData element, Secret.
		assertEquals("1234", Registry.screens.get(1).passcode);

		LabelWidget label = (LabelWidget) Registry.getWidgetByID(1);
		assertEquals("Lamp", label.text);
		assertEquals(5, label.hsStatusRefDeSel);
		assertEquals(70, label.actionsActive.get(0).action);
		assertEquals("Secret", label.actionsActive.get(0).actionString);
		StatusColor sc = label.statusColors.get(0);
		assertEquals("On", sc.SCStatus);
		assertEquals(-256, sc.SCFontColor);
		assertEquals("Lit", sc.SCAltText);

		ImageWidget image = (ImageWidget) Registry.getWidgetByID(2);
		assertEquals("1-100", image.statusImages.get(0).SIValue);
		assertEquals("on.png", image.statusImages.get(0).SIImageFile);

		ListBoxWidget list = (ListBoxWidget) Registry.getWidgetByID(3);
		assertEquals("High", list.selectText.get(1));
		assertEquals("90", list.selectValue.get(1));
		// the text box keeps its own change actions (XMLHandler's TEXTBOX case)
		assertEquals(45, Registry.getWidgetByID(4).actionsChange.get(0).action);

		// screen names match whatever their case
		assertEquals(2, Registry.getWidgetsForScreen("main").size());
		assertEquals(2, Registry.getWidgetsForScreen("SECRET").size());
		assertNull(Registry.getWidgetByID(99));
	}

	@Test
	public void secondDesignReplacesTheFirst() throws Exception {
		load("a.xml", DESIGN);
		load("b.xml", "<ArrayOfAnyType><anyType><objtype>ScreenData</objtype><ScreenTitle>Other</ScreenTitle></anyType>"
				+ "<anyType><WidgetType>HS_Label</WidgetType><ID>7</ID><ScreenName>Other</ScreenName></anyType></ArrayOfAnyType>");
		// Only one screen remains, so loading cleared the earlier screens instead of appending.
		// Width 0 follows from b.xml having no AppData element.
		assertEquals(1, Registry.screens.size());
		assertEquals("Other", Registry.screens.get(0).screenTitle);
		assertNull(Registry.getWidgetByID(1));
		assertNotNull(Registry.getWidgetByID(7));
		assertEquals(0, Registry.getAppData().defaultWidth);
	}

	@Test
	public void missingDesignIsReported() throws Exception {
		// The queue is cleared so poll() returns the message from this parse rather than an
		// earlier one.
		TCP.messageQ.clear();
		Preferences.setXMLPath("none.xml", activity, 1);
		ConfigParser.parseConfig(activity);
		assertEquals("Configuration file not found: none.xml", TCP.messageQ.poll());
	}

	@Test
	public void sendFileWritesOnlyOnCommitAndRefusesParentFolders() throws Exception {
		// The first chunk contains '|', the command's field separator. Base64 keeps it from
		// splitting the command.
		String first = Base64.getEncoder().encodeToString("a|b".getBytes(StandardCharsets.UTF_8));
		// Bytes 0 and 0xff check that binary data survives encoding.
		String second = Base64.getEncoder().encodeToString(new byte[] {0, (byte) 0xff});
		File target = new File(FileUtils.getActualPath("img/x.bin"));
		TCP.handleCommand("SENDFILE|create|0|img/x.bin|" + first);
		TCP.handleCommand("SENDFILE|append|1|img/x.bin|" + second);
		// After create and append, the target does not exist yet.
		assertFalse(target.exists());
		TCP.handleCommand("SENDFILE|commit|2|img/x.bin|");
		// The file is the create chunk followed by the append chunk, in order.
		assertArrayEquals(new byte[] {'a', '|', 'b', 0, (byte) 0xff}, Files.readAllBytes(target.toPath()));

		TCP.handleCommand("SENDFILE|create|0|../evil.txt|" + first);
		TCP.handleCommand("SENDFILE|commit|1|../evil.txt|");
		// getActualPath("") is the config folder, and its parent is where "../evil.txt" would
		// land.
		File config = new File(FileUtils.getActualPath(""));
		assertFalse(new File(config.getParentFile(), "evil.txt").exists());
		assertFalse(new File(config.getParentFile(), "evil.txt.part").exists());
	}
}
