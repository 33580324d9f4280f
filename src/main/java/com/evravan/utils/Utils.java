/*
 * Static state and helpers shared by the screens and the server link. BuildScreen turns a Screen
 * and its Registry widgets into a RelativeLayout, drawn in four z-rank passes, and shows it in the
 * main ScrollView or in one of two dialog slots; resetWidgets then makes widgets match what is
 * showing. screenList is a stack of titles that removeScreen, handleBackKey and dismissed popups
 * pop, rebuilding the new top. Server replies are split into rows (char 4) and fields (char 3) and
 * fill Registry maps and the music cache. get_ItemStatus_to_Object picks a source by ref: devices,
 * RSS feeds, music players, thermostats, cameras or energy.
 */
package com.evravan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.evravan.hstouch.Preferences;
import com.evravan.hstouch.Registry;
import com.evravan.hstouch.TCP;
import com.evravan.hstouch.component.BaseWidget;
import com.evravan.hstouch.component.CAPIControl;
import com.evravan.hstouch.component.CameraInfo;
import com.evravan.hstouch.component.CurrentPlaylist;
import com.evravan.hstouch.component.DeviceInfo;
import com.evravan.hstouch.component.EnergyInfo;
import com.evravan.hstouch.component.EventInfo;
import com.evravan.hstouch.component.HSTouchData;
import com.evravan.hstouch.component.MusicInfo;
import com.evravan.hstouch.component.RSSDataChangeItem;
import com.evravan.hstouch.component.Screen;
import com.evravan.hstouch.component.StatusImage;
import com.evravan.hstouch.component.ThermSensor;
import com.evravan.hstouch.component.Thermostat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared state and helpers: the screen stack and the screens' views, scaling, images,
 * replacement variables, and the requests to the server.
 */
public class Utils {
	/**
	 * Set true once RefreshAllDataFromServer runs through without an exception, even when some of
	 * its requests got no reply.
	 */
	public static boolean connectionWithHSOK = false;
	public static String versionString = "1.0.0";
	public static String[] serverVersion = null;
	public static int majorVersion = 0;
	/**
	 * Its files folder holds config/ for FileUtils; computeScale prefers it over the caller's
	 * activity and removeScreen rebuilds with it, so it must be set before those run.
	 */
	public static Activity win;
	public static MediaPlayer mp;
	public static boolean hasMic = false;

	/**
	 * popupClosed clears it, together with nextScreen.
	 */
	public static boolean WaitingForPasscode = false;
	public static String nextScreen = "";
	public static String lastScreen = "";
	public static boolean afterPasscodeOnTop = false;

	public static Dialog MainViewDl;		// popup over the current screen
	public static Dialog MainViewDlFS;		// full-screen popup (action 71, passcode)
	public static ScrollView MainViewSv;	// holds the main view's screen layout (tagged with its title)
	public static RelativeLayout MainViewRl;	// the activity's content, holds MainViewSv
	public static Screen lastScreenDisplayed;
	public static ArrayList<BaseWidget> widgets = new ArrayList<BaseWidget>();	// widgets now shown
	public static ArrayList<String> screenList = new ArrayList<String>();		// stack of screen titles

	public static boolean musicLoaded = false;
	public static boolean eventsLoaded = false;
	/**
	 * Display size over design size, recomputed by computeScale on every BuildScreen; 1 means
	 * sizes stay as designed.
	 */
	public static float scaleW = 1f;
	public static float scaleH = 1f;
	/**
	 * Set by BuildSpecialScreen; ref -602 falls back to it when the widget names no camera.
	 */
	public static int currentCamID = 0;
	/**
	 * Set by BuildSpecialScreen; ref -603 text shows the name of the meter under this key.
	 */
	public static String currentEnergyKey = "";

	/**
	 * Titles of the screens in MainViewDl and MainViewDlFS, so resetWidgets can list their widgets
	 * while those dialogs show.
	 */
	private static String dlTitle = "", dlFSTitle = "";

	/** One system of the MyHS sign-in service's reply (Gson). */
	public static class systeminfo2 {
		public String friendly_name;
		public String hswanip;
		public String detected_wan_ip;
		public String hslocalip;
		public String tunnelip;
		public String license;
	}

	/** The MyHS sign-in service's reply (Gson). */
	public static class systeminfo2_response {
		public List<systeminfo2> systems;
	}

	/**
	 * 1 when version a is newer than b, -1 when older, 0 when the same. Dotted numbers compared
	 * part by part; a missing part counts as 0, non-digits in a part are ignored.
	 */
	public static int compareVer(String a, String b) {
		// Example: "2.10" against "2.9" compares 2 = 2, then 10 > 9, giving 1; "1.0" against "1"
		// gives 0 because the missing part counts as 0; null counts as "".
		String[] pa = (a == null ? "" : a.trim()).split("\\.");
		String[] pb = (b == null ? "" : b.trim()).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = verPart(pa, i), y = verPart(pb, i);
			if (x != y)
				return x > y ? 1 : -1;
		}
		return 0;
	}

	private static long verPart(String[] p, int i) {
		if (i >= p.length)
			return 0;
		// Letters are dropped before parsing, so "3b" reads 3; a part too long for a long fails to
		// parse and counts as 0.
		String d = p[i].replaceAll("[^0-9]", "");
		try {
			return d.equals("") ? 0 : Long.parseLong(d);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static boolean isNumeric(String s) {
		// Accepts "12", "-3.", ".5" and "+1.25"; rejects "", "1e5", "1,5" and anything with
		// spaces.
		return s != null && s.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	public static boolean isAlpha(String s) {
		// Empty or null text is not alphabetic; Character.isLetter also accepts letters outside
		// ASCII.
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetter(s.charAt(i)))
				return false;
		}
		return true;
	}

	public static int fixSizeW(int x) {
		// Truncates toward zero: 101 at scaleW 1.5 is 151.5, giving 151.
		return (int) (x * scaleW);
	}

	public static int fixSizeH(int x) {
		return (int) (x * scaleH);
	}

	public static float fixSizeFont(float f) {
		// Fonts follow the height scale only.
		return f * scaleH;
	}

	/**
	 * The design's DefaultWidth/DefaultHeight map onto the display when auto size (settings) or
	 * AutoScale (design) is on; otherwise sizes stay as designed.
	 */
	private static void computeScale(Activity act) {
		// Reset first so that a build with scaling off, or one that fails, does not keep the
		// previous scale.
		scaleW = 1f;
		scaleH = 1f;
		try {
			Activity a = win != null ? win : act;
			HSTouchData ad = Registry.getAppData();
			// Both design sizes must be above 0, which also rules out division by zero. Example: a
			// 1080 x 1920 display over a 540 x 960 design gives 2.0 each way.
			if (a != null && ad != null && (Preferences.autosize || ad.autoScale) && ad.defaultWidth > 0 && ad.defaultHeight > 0) {
				Display d = a.getWindowManager().getDefaultDisplay();
				scaleW = (float) d.getWidth() / ad.defaultWidth;
				scaleH = (float) d.getHeight() / ad.defaultHeight;
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error computing scale: " + ex.getMessage());
		}
		Log.d("HSTOUCH", "Scale " + scaleW + " x " + scaleH);
	}

	public static Screen findScreen(String name) {
		if (name == null)
			return null;
		// Titles match ignoring case; the first screen in Registry order wins.
		for (Screen s : Registry.screens) {
			if (s.screenTitle != null && s.screenTitle.equalsIgnoreCase(name))
				return s;
		}
		return null;
	}

	private static ArrayList<BaseWidget> screenWidgets(String title) {
		ArrayList<BaseWidget> l = Registry.getWidgetsForScreen(title);
		// Never null, so callers can add or loop over the result directly.
		return l == null ? new ArrayList<BaseWidget>() : l;
	}

	// drawing order: background images, groups, "Back", then "Front"
	private static int zRank(BaseWidget w) {
		// Later views in a RelativeLayout sit above earlier ones, so BuildScreen's passes 0 to 3
		// stack these ranks bottom to top. Lock to background outranks the group type, and any
		// zOrder other than "Front" (in any case) counts as Back.
		if (w.getLockToBackground())
			return 0;
		if ("WidgetGroup".equals(w.widgetType))
			return 1;
		return "Front".equalsIgnoreCase(w.getzOrder()) ? 3 : 2;
	}

	/**
	 * widgets = the main view's widgets plus those of any popup still showing.
	 */
	private static void resetWidgets() {
		// Built in a new list and swapped in whole, so isWidgetInView, which reads the old
		// reference, never sees a half-filled list. A screen showing twice adds its widgets twice.
		ArrayList<BaseWidget> l = new ArrayList<BaseWidget>();
		if (lastScreenDisplayed != null)
			l.addAll(screenWidgets(lastScreenDisplayed.screenTitle));
		if (MainViewDl != null && MainViewDl.isShowing())
			l.addAll(screenWidgets(dlTitle));
		if (MainViewDlFS != null && MainViewDlFS.isShowing())
			l.addAll(screenWidgets(dlFSTitle));
		widgets = l;
	}

	private static void dismissDialogs() {
		// Each dismissal runs the dialog's dismiss listener, so popupClosed takes its title off
		// screenList.
		if (MainViewDl != null && MainViewDl.isShowing())
			MainViewDl.dismiss();
		if (MainViewDlFS != null && MainViewDlFS.isShowing())
			MainViewDlFS.dismiss();
	}

	/**
	 * Builds the named screen. Without popUp it becomes the main view (MainViewRl > MainViewSv >
	 * the screen's rl, tagged with its title); with popUp it opens in a dialog over the current
	 * screen (MainViewDlFS when popUpWithDelay). mode 3 ("Now Playing") builds like 0.
	 */
	public static void BuildScreen(final String name, final Activity act, final int mode, final boolean popUp, final boolean popUpWithDelay) {
		if (act == null)
			return;
		// Views may only be changed on the UI thread: another thread reposts the same call and
		// returns at once, so the build happens later.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					BuildScreen(name, act, mode, popUp, popUpWithDelay);
				}
			});
			return;
		}
		try {
			// An unknown name only logs; the current view stays as it is.
			Screen s = findScreen(name);
			if (s == null) {
				Log.d("HSTOUCH", "BuildScreen: no screen " + name);
				return;
			}
			Log.d("HSTOUCH", "Building screen " + s.screenTitle + " mode " + mode + (popUp ? " popup" : ""));
			computeScale(act);
			// Every screen gets at least an empty layout, so once any screen is built no Screen.rl
			// is null.
			for (Screen o : Registry.screens) {
				if (o.rl == null)
					o.rl = new RelativeLayout(act);
			}

			// A new layout on every build; the previous one is dropped when s.rl is replaced
			// below.
			RelativeLayout rl = new RelativeLayout(act);
			rl.setTag(s.screenTitle);
			rl.setBackgroundColor(s.backColor);
			if (s.backImageFile != null && !s.backImageFile.equals("")) {
				// The background is scaled to the screen's design size times the scale; a design
				// width or height of 0 leaves the image at its own size.
				Bitmap b = getBitmap(s.backImageFile, fixSizeW(s.width), fixSizeH(s.height));
				if (b != null)
					rl.setBackgroundDrawable(new BitmapDrawable(act.getResources(), b));
			}
			ArrayList<BaseWidget> list = screenWidgets(s.screenTitle);
			// Four passes over the same list, one per zRank value, so drawing order follows the
			// rank and, within a rank, the list order.
			for (int r = 0; r < 4; r++) {
				for (BaseWidget w : list) {
					if (zRank(w) != r)
						continue;
					try {
						View v = w.Draw(false, act);
						if (v == null)
							continue;
						// A widget may return the view it made on an earlier build, still inside
						// the old layout; addView throws IllegalStateException for a view that
						// already has a parent, so the view is detached first.
						if (v.getParent() instanceof ViewGroup)
							((ViewGroup) v.getParent()).removeView(v);
						rl.addView(v);
					} catch (Exception ex) {
						// A widget that fails is left out; the rest of the screen still builds.
						Log.d("HSTOUCH", "Error drawing widget " + w.myName + ": " + ex.getMessage());
					}
				}
			}
			s.rl = rl;

			if (!popUp) {
				// Popups close before the main view changes, and their dismiss listeners pop their
				// titles off the stack.
				dismissDialogs();
				// The containers are made once and made again only when the activity changed,
				// since views belong to the context that created them.
				if (MainViewRl == null || MainViewSv == null || MainViewRl.getContext() != act) {
					MainViewRl = new RelativeLayout(act);
					MainViewSv = new ScrollView(act);
					MainViewSv.setFillViewport(true);
					MainViewRl.addView(MainViewSv, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// setContentView runs only while the container is not attached, so rebuilding in
				// the same activity does not reset its content.
				if (MainViewRl.getParent() == null)
					act.setContentView(MainViewRl);
				// Only one screen lives in the scroll view at a time.
				MainViewSv.removeAllViews();
				// Full width and natural height: a screen taller than the display scrolls, and
				// fillViewport stretches a shorter one to the display height.
				MainViewSv.addView(rl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				lastScreenDisplayed = s;
			} else {
				// popUpWithDelay opens a full-screen dialog without a title bar; the plain popup
				// uses the default dialog theme.
				Dialog d = popUpWithDelay ? new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : new Dialog(act);
				// requestWindowFeature has to come before setContentView, or the dialog throws.
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Only a plain popup with a design size gets a fixed size; a full-screen popup, or
				// a screen without a size, fills its window.
				boolean sized = !popUpWithDelay && s.width > 0 && s.height > 0;
				int w = sized ? fixSizeW(s.width) : ViewGroup.LayoutParams.MATCH_PARENT;
				int h = sized ? fixSizeH(s.height) : ViewGroup.LayoutParams.MATCH_PARENT;
				d.setContentView(rl, new ViewGroup.LayoutParams(w, h));
				// Captured for the listener so that each dialog reports its own title, even after
				// its slot holds another dialog.
				final String title = s.screenTitle;
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface di) {
						popupClosed(title);
					}
				});
				// Each slot holds one dialog: a showing dialog of the same kind is dismissed, and
				// its listener removes its title, before the new one takes the slot.
				if (popUpWithDelay) {
					if (MainViewDlFS != null && MainViewDlFS.isShowing())
						MainViewDlFS.dismiss();
					MainViewDlFS = d;
					dlFSTitle = title;
				} else {
					if (MainViewDl != null && MainViewDl.isShowing())
						MainViewDl.dismiss();
					MainViewDl = d;
					dlTitle = title;
				}
				d.show();
				// The window itself gets the scaled size; the params given to setContentView only
				// size the content within it.
				if (sized && d.getWindow() != null)
					d.getWindow().setLayout(w, h);
			}
			// Runs for both paths, after lastScreenDisplayed or a dialog slot has changed.
			resetWidgets();
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error building screen " + name + ": " + ex.getMessage());
		}
	}

	// a popup went away: its title leaves the stack, the shown widgets follow
	private static void popupClosed(String title) {
		// Searches from the top and removes only the most recent entry with this title, ignoring
		// case; a title not on the stack removes nothing.
		for (int i = screenList.size() - 1; i >= 0; i--) {
			if (screenList.get(i).equalsIgnoreCase(title)) {
				screenList.remove(i);
				break;
			}
		}
		// the passcode popup cancelled (Back, touch outside) gives up waiting for the code
		if (WaitingForPasscode && title.equalsIgnoreCase("Passcode") && (MainViewDlFS == null || !MainViewDlFS.isShowing())) {
			WaitingForPasscode = false;
			nextScreen = "";
		}
		resetWidgets();
		TCP.refreshWidgets = true;
		Log.d("HSTOUCH", "Popup closed: " + title);
	}

	public static int viewCount() {
		return screenList.size();
	}

	private static String topScreen() {
		return screenList.isEmpty() ? null : screenList.get(screenList.size() - 1);
	}

	private static boolean topShown() {
		// Only the main view counts; a popup showing over it does not change the result.
		String top = topScreen();
		return top != null && lastScreenDisplayed != null && top.equalsIgnoreCase(lastScreenDisplayed.screenTitle);
	}

	/**
	 * Closes the screen name (or the top when name is ""): pops it when it is the stack top and
	 * shows the new top. A shown screen that never entered the stack (opened after a passcode,
	 * "Now Playing") gives way to the top when there is more than the main screen.
	 */
	public static void removeScreen(String name) {
		String top = topScreen();
		// With an empty stack there is nothing to close.
		if (top == null)
			return;
		boolean rebuild = false;
		// Example: stack [Main, Lights] with name "" or "lights" pops Lights and rebuilds Main;
		// stack [Main] pops Main and rebuilds nothing, so the view stays as it is.
		if (name == null || name.equals("") || top.equalsIgnoreCase(name)) {
			screenList.remove(screenList.size() - 1);
			rebuild = !screenList.isEmpty();
		} else if (screenList.size() > 1 && !topShown() && lastScreenDisplayed != null && lastScreenDisplayed.screenTitle.equalsIgnoreCase(name)) {
			// Example: stack [Main, Lights] while "Now Playing" is shown off the stack: closing
			// "Now Playing" rebuilds Lights and leaves the stack unchanged. A name that matches
			// neither case changes nothing.
			rebuild = true;
		}
		// Rebuilds with win, so nothing is rebuilt while win is null.
		if (rebuild)
			BuildScreen(topScreen(), win, 0, false, false);
	}

	/**
	 * Back: a popup closes; a main view that is not the stack top gives way to the top; else the
	 * top is popped; at the last screen the activity finishes.
	 */
	public static void handleBackKey(Activity act) {
		// The plain popup closes before the full-screen one, one per Back press, and the dialog's
		// listener pops its title.
		if (MainViewDl != null && MainViewDl.isShowing()) {
			MainViewDl.dismiss();
			return;
		}
		if (MainViewDlFS != null && MainViewDlFS.isShowing()) {
			MainViewDlFS.dismiss();
			return;
		}
		// A main view shown off the stack gives way to the stack top without popping it.
		if (topScreen() != null && !topShown()) {
			BuildScreen(topScreen(), act, 0, false, false);
		} else if (screenList.size() > 1) {
			screenList.remove(screenList.size() - 1);
			BuildScreen(topScreen(), act, 0, false, false);
		} else if (act != null) {
			act.finish();
		}
	}

	public static boolean isWidgetInView(double id) {
		// Local copy of the reference, since resetWidgets may swap in a new list meanwhile. Ids
		// compare exactly, and widgets without an id never match.
		ArrayList<BaseWidget> l = widgets;
		try {
			for (int i = 0; i < l.size(); i++) {
				BaseWidget w = l.get(i);
				if (w != null && w.id != null && w.id == id)
					return true;
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "isWidgetInView: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * The title of the screen to show, or "": a camera id opens "camera_viewer", "energy_viewer"
	 * with an energy key opens that screen, another title itself, a device ref ("K12") the
	 * screen named like the device.
	 */
	public static String BuildSpecialScreen(String devRef, String title, Activity act, int camID) {
		try {
			Screen s = null;
			// Priority is camera id, then "energy_viewer", then a title, then a device ref.
			// currentCamID and currentEnergyKey stay set even when no screen matches.
			if (camID > 0) {
				currentCamID = camID;
				s = findScreen("camera_viewer");
			} else if (title != null && title.equalsIgnoreCase("energy_viewer")) {
				if (devRef != null && !devRef.equals(""))
					currentEnergyKey = devRef;
				s = findScreen(title);
			} else if (title != null && !title.equals("")) {
				s = findScreen(title);
			} else if (devRef != null && !devRef.equals("")) {
				// Example: devRef "K12" finds device 12 in devMap, then the screen whose title
				// equals that device's Name, ignoring case.
				DeviceInfo di = Registry.devMap.get(devRef);
				if (di != null)
					s = findScreen(di.Name);
			}
			// Returns the screen's own title, so a match found ignoring case comes back in its
			// stored spelling.
			return s == null ? "" : s.screenTitle;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "BuildSpecialScreen: " + ex.getMessage());
			return "";
		}
	}

	/**
	 * Fills [ZIPCODE], [SERVERIP], [TIME] (HH:mm) and [DATE] (yyyy-MM-dd).
	 */
	public static String replacementVars(String text) {
		// Text with no '[' (or null) is returned as it is, without further work.
		if (text == null || text.indexOf('[') < 0)
			return text;
		try {
			String r = text;
			if (r.contains("[ZIPCODE]")) {
				HSTouchData ad = Registry.getAppData();
				// The design's zip code wins over the one in the settings; with neither, the tag
				// is replaced by "".
				String z = (ad != null && ad.zipcode != null && !ad.zipcode.equals("")) ? ad.zipcode : Preferences.zipcode;
				r = r.replace("[ZIPCODE]", z == null ? "" : z);
			}
			if (r.contains("[SERVERIP]"))
				r = r.replace("[SERVERIP]", serverAddress());
			if (r.contains("[TIME]"))
				r = r.replace("[TIME]", new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
			if (r.contains("[DATE]"))
				r = r.replace("[DATE]", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
			return r;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "replacementVars: " + ex.getMessage());
			// Any failure gives back the text unchanged.
			return text;
		}
	}

	private static String serverAddress() {
		String ip;
		// serverIndex 0 is the MyHS link: the local address when known, otherwise the tunnel
		// server, with any port cut off, so "host:port" becomes "host". Other indexes read the
		// address stored in the settings.
		if (TCP.serverIndex == 0) {
			ip = TCP.myHSLocalIp.equals("") ? TCP.myHSSelectedTunnelServer : TCP.myHSLocalIp;
			if (ip.contains(":"))
				ip = ip.substring(0, ip.indexOf(":"));
		} else {
			ip = Preferences.getIP(TCP.serverIndex);
		}
		return ip == null ? "" : ip;
	}

	private static Bitmap scaled(Bitmap b, int w, int h) {
		// Returns the same bitmap when no size is asked or it already has that size; null passes
		// through.
		if (b != null && w > 0 && h > 0 && (b.getWidth() != w || b.getHeight() != h))
			return Bitmap.createScaledBitmap(b, w, h, true);
		return b;
	}

	/**
	 * An image file of the config folder, scaled to w x h when both are above 0; null when it
	 * cannot be read.
	 */
	public static Bitmap getBitmap(String file, int w, int h) {
		if (file == null || file.equals(""))
			return null;
		try {
			// Backslashes become slashes, so "images\on.png" and "images/on.png" find the same
			// file.
			File f = new File(FileUtils.getActualPath(file.replace('\\', '/')));
			// A missing file or a folder gives null without decoding; a file that does not decode
			// also gives null, since decodeFile returns null then.
			if (!f.isFile())
				return null;
			return scaled(BitmapFactory.decodeFile(f.getPath()), w, h);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error loading image " + file + ": " + ex.getMessage());
			return null;
		}
	}

	public static Bitmap RetrieveImageFromFile(Context ctx, String file) {
		return getBitmap(file, 0, 0);
	}

	/**
	 * An image from an http(s) or file URL (a bare name is a config-folder file), scaled to w x h
	 * when both are above 0; null when it cannot be had. The HTTP read runs on a helper thread.
	 */
	public static Bitmap get_ItemStatus_Image_for_UI(String url, String s, int w, int h, boolean b1, boolean b2) {
		if (url == null || url.equals(""))
			return null;
		try {
			final String u = replacementVars(url).trim();
			String lu = u.toLowerCase(Locale.US);
			if (lu.startsWith("http://") || lu.startsWith("https://")) {
				// Blocks the calling thread for up to 20 s through fetch.
				byte[] b = fetch(u, "", "");
				return b == null ? null : scaled(BitmapFactory.decodeByteArray(b, 0, b.length), w, h);
			}
			if (lu.startsWith("file:")) {
				String p = Uri.decode(u.substring(5));
				while (p.startsWith("//"))
					p = p.substring(2);
				File f = new File(p);
				// A relative path, or an absolute one that is not a file, is looked up in the
				// config folder instead.
				if (!f.isAbsolute() || !f.isFile())
					return getBitmap(p, w, h);
				return scaled(BitmapFactory.decodeFile(f.getPath()), w, h);
			}
			return getBitmap(u, w, h);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error loading image " + url + ": " + ex.getMessage());
			return null;
		}
	}

	/** Reads url on a helper thread that the caller joins (callers run on the UI thread); basic auth when user is given. */
	private static byte[] fetch(final String url, final String user, final String pass) {
		// A one-slot array, since the Runnable can only capture final locals; the thread stores
		// its result there.
		final byte[][] res = new byte[1][];
		Thread t = new Thread(new Runnable() {
			public void run() {
				res[0] = readUrl(url, user, pass);
			}
		});
		t.start();
		try {
			// After 20 s the caller goes on with whatever is in res[0], usually null; a thread
			// still running may finish later, and its result is dropped.
			t.join(20000);
		} catch (InterruptedException ex) {
			Log.d("HSTOUCH", "Reading " + url + " interrupted");
		}
		return res[0];
	}

	private static byte[] readUrl(String u, String user, String pass) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(u).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(15000);
			// Basic auth sends "user:pass" in UTF-8, Base64 without line breaks; a null pass
			// counts as "".
			if (user != null && !user.equals(""))
				c.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
			// getResponseCode makes the connection; a status of 400 or above gives null without
			// reading the body.
			if (c.getResponseCode() >= 400)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
			in.close();
			return bo.toByteArray();
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error reading " + u + ": " + ex.getMessage());
			return null;
		} finally {
			// Runs on every return path, including the early null for an error status.
			if (c != null)
				c.disconnect();
		}
	}

	private static HashMap<String, MusicInfo> musicPlayers = new HashMap<String, MusicInfo>();	// plug + "_" + api
	private static HashMap<String, RssFeed> rssCache = new HashMap<String, RssFeed>();				// url -> parsed feed
	private static HashMap<String, String> rssChanges = new HashMap<String, String>();			// url \3 table \3 item -> row 0's value
	/**
	 * A parsed feed is reused for 60 s; after a failed fetch, no new request is made for 10 s.
	 */
	private static final long RSS_CACHE_MS = 60000, RSS_RETRY_MS = 10000;

	private static class RssFeed {
		long time;
		Document doc;
	}

	/** Sends a command and returns the reply; null when not connected or no answer came. */
	private static String serverReply(String cmd, String parms) {
		// An index of 0 gets no wait for a reply.
		int idx = TCP.serverCmd(1, cmd, parms);
		if (idx == 0)
			return null;
		String r = TCP.getResponse(idx, 8);
		// The timeout text becomes null, so callers see one result for both kinds of failure.
		if (r.equals("WFR TIMEOUT")) {
			Log.d("HSTOUCH", "No reply to " + cmd);
			return null;
		}
		return r;
	}

	/** Rows (U+0004) of fields (U+0003); "" is no rows. */
	private static String[][] splitRows(String data) {
		// null stays null (no reply), while "" becomes no rows, so callers can tell a failed
		// request from an empty list.
		if (data == null)
			return null;
		if (data.equals(""))
			return new String[0][];
		// The -1 limit keeps trailing empty fields: "a", char 3, char 3 splits into three fields,
		// not one, so field counts stay right.
		String[] rows = data.split(String.valueOf((char) 4), -1);
		String[][] out = new String[rows.length][];
		for (int i = 0; i < rows.length; i++)
			out[i] = rows[i].split(String.valueOf((char) 3), -1);
		return out;
	}

	private static String[][] serverRows(String cmd, String parms) {
		return splitRows(serverReply(cmd, parms));
	}

	/** A list of names (U+0004), each maybe name U+001F value; null when it cannot be had. */
	private static String[] serverNames(String cmd, String parms) {
		String r = serverReply(cmd, parms);
		if (r == null)
			return null;
		return r.equals("") ? new String[0] : r.split(String.valueOf((char) 4), -1);
	}

	private static double toDouble(String s) {
		try {
			// Takes a comma as the decimal separator, so "21,5" reads 21.5; null or text that does
			// not parse reads 0.
			return Double.parseDouble(s.trim().replace(",", "."));
		} catch (Exception ex) {
			return 0;
		}
	}

	private static int toInt(String s) {
		// Truncates toward zero: "7.9" gives 7, "-2.5" gives -2.
		return (int) toDouble(s);
	}

	/** "50" for 50.0, "50.5" otherwise. */
	private static String numText(double d) {
		// Infinity is excluded because rint leaves it unchanged; NaN never equals itself and falls
		// through to "NaN".
		if (d == Math.rint(d) && !Double.isInfinite(d))
			return String.valueOf((long) d);
		return String.valueOf(d);
	}

	private static Bitmap decodeImage(String b64) {
		if (b64 == null || b64.equals(""))
			return null;
		try {
			// Bad Base64 throws and gives null; bytes that are not an image make decodeByteArray
			// return null.
			byte[] b = Base64.decode(b64);
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error decoding image: " + ex.getMessage());
			return null;
		}
	}

	public static void RefreshAllDataFromServer() {
		try {
			String[][] rows = serverRows("GETDEVICES", "");
			if (rows != null) {
				HashMap<String, DeviceInfo> devs = new HashMap<String, DeviceInfo>();
				for (String[] f : rows) {
					// Device rows need 10 fields, and shorter rows are skipped. Keys read "K" plus
					// the ref, so "12" becomes "K12".
					if (f.length < 10)
						continue;
					DeviceInfo di = new DeviceInfo();
					di.Name = f[1];
					di.Location = f[2];
					di.Location2 = f[3];
					di.Value = toDouble(f[4]);
					di.Status.status = f[5];
					di.Status.imagefile = f[6];
					di.dev_type_string = f[7];
					di.misc = toInt(f[8]);
					di.can_dim = f[9].equals("1");
					devs.put("K" + toInt(f[0]), di);
				}
				// Controls are only requested when the device list came, and each attaches to a
				// device of this same refresh; a control for an unknown ref is dropped.
				String[][] ctls = serverRows("GETCONTROLS", "");
				if (ctls != null) {
					for (String[] f : ctls) {
						DeviceInfo di = f.length >= 7 ? devs.get("K" + toInt(f[0])) : null;
						if (di == null)
							continue;
						CAPIControl c = new CAPIControl();
						c.Label = f[1];
						c.ControlValue = f[2];
						c.ControlData = f[3];
						c.ControlType = toInt(f[4]);
						c.ControlUse = toInt(f[5]);
						c.PairType = toInt(f[6]);
						di.Control.add(c);
					}
				}
				// The whole map is swapped in after its controls are attached, so readers never
				// see the new devices without controls; a failed GETDEVICES keeps the old map.
				Registry.devMap = devs;
			}

			// Thermostats merge into the existing map rather than replacing it, so one that is no
			// longer reported stays there.
			Process_ThermostatStatus_FromEvraVan(serverReply("GETTHERMOSTATS", ""));

			rows = serverRows("GETCAMERAS", "");
			if (rows != null) {
				HashMap<String, CameraInfo> cams = new HashMap<String, CameraInfo>();
				for (String[] f : rows) {
					if (f.length < 2)
						continue;
					CameraInfo ci = new CameraInfo();
					ci.CamID = toInt(f[0]);
					ci.CamName = f[1];
					cams.put(String.valueOf(ci.CamID), ci);
				}
				Registry.camMap = cams;
			}

			rows = serverRows("GETENERGY", "");
			if (rows != null) {
				HashMap<String, EnergyInfo> meters = new HashMap<String, EnergyInfo>();
				for (String[] f : rows) {
					if (f.length < 5)
						continue;
					EnergyInfo ei = new EnergyInfo();
					ei.key = f[0];
					ei.ref_root = toInt(f[1]);
					ei.Name = f[2];
					ei.Location = f[3];
					ei.Location2 = f[4];
					meters.put(ei.key, ei);
				}
				Registry.energyMap = meters;
			}

			loadMusicInfo();
			eventsLoaded = false;	// the event list reloads when next shown
			connectionWithHSOK = true;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error refreshing data from server: " + ex.getMessage());
		}
	}

	/** Rows of GETTHERMOSTATS / THERMOSTATCHANGE, one per sensor, into Registry.thermMap. */
	public static void Process_ThermostatStatus_FromEvraVan(String data) {
		try {
			String[][] rows = splitRows(data);
			if (rows == null)
				return;
			for (String[] f : rows) {
				// Each row is one sensor of one thermostat and needs 14 fields.
				if (f.length < 14)
					continue;
				int tn = toInt(f[1]);
				// The key is plug and thermostat number: plug "P" with "3" gives "P_3". Existing
				// objects are updated in place, so references held elsewhere see the new values.
				Thermostat t = Registry.thermMap.get(f[0] + "_" + tn);
				if (t == null) {
					t = new Thermostat();
					Registry.thermMap.put(f[0] + "_" + tn, t);
				}
				// The send queue is made once and kept across updates.
				if (t.SendQueue == null)
					t.SendQueue = new ConcurrentLinkedQueue<Integer>();
				t.PlugName = f[0];
				t.ThermNumber = tn;
				t.ThermName = f[2];
				t.ThermLocation = f[3];
				int sn = toInt(f[4]);
				ThermSensor ts = t.Sensors.get("K" + sn);
				if (ts == null) {
					ts = new ThermSensor();
					t.Sensors.put("K" + sn, ts);
				}
				ts.SensNumber = sn;
				ts.SensPlugName = f[0];
				ts.SensThermNumber = tn;
				ts.Current_Temp = toDouble(f[5]);
				ts.Current_HeatSet = toInt(f[6]);
				ts.Current_CoolSet = toInt(f[7]);
				ts.Current_Set_Mode = toInt(f[8]);
				ts.Current_Op_Mode = toInt(f[9]);
				ts.Current_OpStatus = toInt(f[10]);
				ts.Current_Fan = toInt(f[11]);
				ts.Current_Fan_Set = toInt(f[12]);
				ts.Current_Hold_Set = toInt(f[13]);
				// Counts every sensor seen so far for this thermostat, since sensors are never
				// removed here.
				t.NumSensors = t.Sensors.size();
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error processing thermostat status: " + ex.getMessage());
		}
	}

	/** Players (GETPLAYERS) with their status; existing MusicInfo objects are kept. */
	public static void loadMusicInfo() {
		try {
			String[][] rows = serverRows("GETPLAYERS", "");
			if (rows == null)
				return;
			// A new map that reuses any MusicInfo already known under the same key; players
			// missing from the reply drop out.
			HashMap<String, MusicInfo> players = new HashMap<String, MusicInfo>();
			for (String[] f : rows) {
				if (f.length < 3)
					continue;
				int api = toInt(f[1]);
				MusicInfo mi = musicPlayers.get(f[0] + "_" + api);
				if (mi == null)
					mi = new MusicInfo();
				mi.a0_PlugName = f[0];
				mi.a0_APINum = api;
				mi.a0_MusicName = f[2];
				players.put(f[0] + "_" + api, mi);
			}
			// Stored before the status requests, since UpdateMusicPlayerInfo looks each player up
			// in musicPlayers.
			musicPlayers = players;
			for (MusicInfo mi : players.values())
				UpdateMusicPlayerInfo(mi.a0_PlugName, mi.a0_APINum, true);
			// Set only after a reply came; until then getMusicInfo tries loading again on each
			// call.
			musicLoaded = true;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error loading music players: " + ex.getMessage());
		}
	}

	public static MusicInfo getMusicInfo(String plug, int apiNum) {
		if (!musicLoaded)
			loadMusicInfo();
		return musicPlayers.get(plug + "_" + apiNum);
	}

	/** GETMUSICSTATUS into the player's MusicInfo; refreshArt drops the loaded album art image. */
	public static void UpdateMusicPlayerInfo(String plug, int apiNum, boolean refreshArt) {
		try {
			String[][] rows = serverRows("GETMUSICSTATUS", plug + "|" + apiNum);
			// Only the first row is read, and it needs 11 fields; otherwise nothing changes.
			if (rows == null || rows.length == 0 || rows[0].length < 11)
				return;
			String[] f = rows[0];
			MusicInfo mi = musicPlayers.get(plug + "_" + apiNum);
			if (mi == null) {
				mi = new MusicInfo();
				mi.a0_PlugName = plug;
				mi.a0_APINum = apiNum;
				musicPlayers.put(plug + "_" + apiNum, mi);
			}
			mi.b00_PlayerState = toInt(f[0]);
			mi.b01_Volume = toInt(f[1]);
			mi.b02_PlayerPosition = toInt(f[2]);
			// The previous title is kept only when the title changes; the same holds for the album
			// below.
			if (!f[3].equals(mi.b03_Track_Stream_Title))
				mi.Last_Track_Stream_Title = mi.b03_Track_Stream_Title;
			mi.b03_Track_Stream_Title = f[3];
			if (!f[4].equals(mi.b04_Album_Name))
				mi.LastAlbum = mi.b04_Album_Name;
			mi.b04_Album_Name = f[4];
			mi.b05_Artist_Name = f[5];
			// The cached art image is dropped when asked or when the file changed; ref -215 loads
			// it again on next use.
			if (refreshArt || !f[6].equals(mi.b06_Album_Art_File))
				mi.b06_Album_Art_Image = null;
			mi.b06_Album_Art_File = f[6];
			mi.b07_PlayerMute = f[7].equals("1");
			mi.b08_Shuffle = toInt(f[8]);
			mi.b09_Repeat = toInt(f[9]);
			mi.c10_Track_Length = toInt(f[10]);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error updating music player: " + ex.getMessage());
		}
	}

	public static void MusicCommand(String plug, int apiNum, int cmd, String parm) {
		// Fields are joined with '|' in parameter order; the reply is not used, but the call still
		// waits for it or for its timeout.
		serverReply("MUSICCOMMAND", plug + "|" + apiNum + "|" + cmd + "|" + parm);
	}

	public static void playMusic(String plug, int apiNum, String artist, String album, String playlist, String genre, String track, String p8, String p9, String startTrack) {
		serverReply("PLAYMUSIC", plug + "|" + apiNum + "|" + artist + "|" + album + "|" + playlist + "|" + genre + "|" + track + "|" + p8 + "|" + p9 + "|" + startTrack);
	}

	public static ArrayList<CurrentPlaylist> getCurrentPlaylist(String plug, int apiNum) {
		String[][] rows = serverRows("GETCURRENTPLAYLIST", plug + "|" + apiNum);
		// null when the request failed, an empty list for an empty reply; rows with fewer than 3
		// fields are skipped.
		if (rows == null)
			return null;
		ArrayList<CurrentPlaylist> list = new ArrayList<CurrentPlaylist>();
		for (String[] f : rows) {
			if (f.length < 3)
				continue;
			CurrentPlaylist cp = new CurrentPlaylist();
			cp.Track = f[0];
			cp.Artist = f[1];
			cp.Album = f[2];
			list.add(cp);
		}
		return list;
	}

	public static String[] getCurrentArtists(String plug, int apiNum, String p3, String genre) {
		return serverNames("GETARTISTS", plug + "|" + apiNum + "|" + p3 + "|" + genre);
	}

	public static String[] getCurrentAlbums(String plug, int apiNum, String artist, String genre) {
		return serverNames("GETALBUMS", plug + "|" + apiNum + "|" + artist + "|" + genre);
	}

	public static String[] getCurrentPlayLists(String plug, int apiNum) {
		return serverNames("GETPLAYLISTS", plug + "|" + apiNum);
	}

	public static String[] getCurrentGenres(String plug, int apiNum) {
		return serverNames("GETGENRES", plug + "|" + apiNum);
	}

	public static String[] getCurrentPlayListTracks(String plug, int apiNum, String playlist) {
		return serverNames("GETPLAYLISTTRACKS", plug + "|" + apiNum + "|" + playlist);
	}

	public static String[] getCurrentTracks(String plug, int apiNum, String artist, String album, String genre) {
		return serverNames("GETTRACKS", plug + "|" + apiNum + "|" + artist + "|" + album + "|" + genre);
	}

	public static void ControlDevice(int ref, String controlData, String controlValue, int controlType, String label) {
		serverReply("CONTROLDEVICE", ref + "|" + controlData + "|" + controlValue + "|" + controlType + "|" + label);
	}

	public static void SetDeviceValue(int ref, int value) {
		serverReply("SETDEVICEVALUE", ref + "|" + value);
	}

	public static void CAPIHandleStatus(int ref, String cmd, int value) {
		serverReply("CAPICONTROL", ref + "|" + cmd + "|" + value);
	}

	public static void TriggerEvent(int evRef, String name) {
		serverReply("TRIGGEREVENT", evRef + "|" + name);
	}

	public static void RunHSScript(String script, String proc, String params) {
		serverReply("RUNSCRIPT", script + "|" + proc + "|" + params);
	}

	public static void loadEvents() {
		String[][] rows = serverRows("GETEVENTS", "");
		if (rows == null)
			return;
		// Keyed by event ref; a later row with the same ref replaces an earlier one.
		HashMap<Integer, EventInfo> events = new HashMap<Integer, EventInfo>();
		for (String[] f : rows) {
			if (f.length < 3)
				continue;
			EventInfo ei = new EventInfo();
			ei.EvRef = toInt(f[0]);
			ei.Group = f[1];
			ei.Name = f[2];
			events.put(ei.EvRef, ei);
		}
		Registry.eventMap = events;
		// Set only when the list came, so a failed load is tried again.
		eventsLoaded = true;
	}

	public static void RefreshEnergyGraphs() {
		String[][] rows = serverRows("GETENERGYGRAPHS", "");
		if (rows == null)
			return;
		// Keyed by graph name, with the second field as its value and an empty tag.
		HashMap<String, Pair> graphs = new HashMap<String, Pair>();
		for (String[] f : rows) {
			if (f.length < 2)
				continue;
			Pair p = new Pair();
			p.Name = f[0];
			p.Value = f[1];
			p.Tag = "";
			graphs.put(f[0], p);
		}
		Registry.energyGraphsMap = graphs;
	}

	/** The parsed feed at url, cached for a minute; fetched on a helper thread (callers run on the UI thread). */
	private static Document getRSSFeed(String url, String user, String pass, boolean useCache) {
		RssFeed feed = rssCache.get(url);
		long now = System.currentTimeMillis();
		// Example: a good feed fetched 30 s ago comes from the cache; one that failed 5 s ago
		// gives null without a new request, and after 10 s it is fetched again. useCache false
		// always fetches.
		if (feed != null && useCache && now - feed.time < (feed.doc != null ? RSS_CACHE_MS : RSS_RETRY_MS))
			return feed.doc;
		Document got = null;
		byte[] b = fetch(url, user, pass);
		if (b != null) {
			try {
				got = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b));
			} catch (Exception ex) {
				Log.d("HSTOUCH", "Error reading RSS feed " + url + ": " + ex.getMessage());
			}
		}
		if (feed == null)
			feed = new RssFeed();
		// The time is updated even on failure, which spaces out retries; a failed refetch keeps
		// the last good document, which is then served for another minute.
		feed.time = now;
		if (got != null)
			feed.doc = got;
		rssCache.put(url, feed);
		return feed.doc;
	}

	/**
	 * The text of item in the row-th table element of the feed at url; "no row" past the last row.
	 * type 3: every row's item joined by char 4. null when the feed cannot be had.
	 */
	public static Object get_RSSData_StatusItem_to_Object(String url, String table, String item, int row, int type, String user, String pass, boolean useCache) {
		try {
			if (url == null || url.equals(""))
				return null;
			Document doc = getRSSFeed(url, user, pass, useCache);
			if (doc == null)
				return null;
			// Matches elements with this tag anywhere in the feed, in document order; row numbers
			// count them from 0.
			NodeList rows = doc.getElementsByTagName(table);
			// The override key as RSSDataChange writes it: url, table and item joined by char 3.
			// RSSDataChange passes its url through replacementVars, so the key matches a url
			// filled the same way.
			String changed = rssChanges.get(url + (char) 3 + table + (char) 3 + item);
			if (type == 3) {
				// Example: three rows reading "a", "b", "c" with an override "x" give "x", char 4,
				// "b", char 4, "c"; a table with no rows gives null.
				if (rows.getLength() == 0)
					return null;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < rows.getLength(); i++) {
					if (i > 0)
						sb.append((char) 4);
					sb.append(i == 0 && changed != null ? changed : rssItemText((Element) rows.item(i), item));
				}
				return sb.toString();
			}
			// A negative or too large row returns the text "no row", not null.
			if (row < 0 || row >= rows.getLength())
				return "no row";
			// An override only ever replaces row 0.
			if (row == 0 && changed != null)
				return changed;
			return rssItemText((Element) rows.item(row), item);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in get_RSSData_StatusItem_to_Object: " + ex.getMessage());
			return null;
		}
	}

	private static String rssItemText(Element row, String item) {
		NodeList nl = row.getElementsByTagName(item);
		// The first element with this tag inside the row, trimmed; a row without it gives "".
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	/** RSSDATACHANGE: row 0's item of table in the feed at url reads value from now on. */
	public static void RSSDataChange(RSSDataChangeItem item) {
		try {
			// Overrides last for the life of the process and are not cleared by refetching the
			// feed; a later change to the same key replaces the value.
			rssChanges.put(replacementVars(item.url) + (char) 3 + item.table + (char) 3 + item.item, item.value);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in RSSDataChange: " + ex.getMessage());
		}
	}

	private static boolean valueInRange(String spec, double v) {
		if (spec == null || spec.trim().equals(""))
			return false;
		spec = spec.trim();
		// The search for '-' starts at index 1 so that a leading minus is not taken as the range
		// dash: "-5" equals -5, "10-20" is 10 to 20 inclusive, and "-10-0" is -10 to 0. An empty
		// spec matches nothing; a bound that does not parse reads 0.
		int dash = spec.indexOf('-', 1);
		if (dash < 0)
			return toDouble(spec) == v;
		return v >= toDouble(spec.substring(0, dash)) && v <= toDouble(spec.substring(dash + 1));
	}

	private static String deviceImageFile(DeviceInfo di, ArrayList<StatusImage> statusImages) {
		if (statusImages != null) {
			// The first matching entry in list order wins. MatchStatus compares the start of the
			// status ignoring case, so "on" matches "On 50%", and an empty SIStatus matches any
			// status.
			for (StatusImage si : statusImages) {
				if (si.SIMatchMode.equals("MatchStatus")) {
					if (di.Status.status.toLowerCase().startsWith(si.SIStatus.toLowerCase()))
						return si.SIImageFile;
				} else if (valueInRange(si.SIValue, di.Value)) {
					return si.SIImageFile;
				}
			}
		}
		// Without a match, the image file the server sent for the device.
		return di.Status.imagefile;
	}

	/**
	 * Status of ref for a widget: type 1 text, 2 Bitmap, 3 value as text; null when there is nothing.
	 * err[0] = 1 when a camera image cannot be had.
	 */
	public static Object get_ItemStatus_to_Object(int ref, String keyString, int keyNum1, int keyNum2, int statusType, String rssURL, String rssTable, String rssItem, int rssRow, String rssUser, String rssPass, ArrayList<StatusImage> statusImages, boolean useCache, int width, int height, double id, int[] err) {
		try {
			if (ref > 0) {
				// Positive refs are devices: type 1 gives the status text, 3 the value as text,
				// and 2 an image chosen by the status images and scaled to the widget size; other
				// types give null.
				DeviceInfo di = Registry.devMap.get("K" + ref);
				if (di == null)
					return null;
				if (statusType == 1)
					return di.Status.status;
				if (statusType == 3)
					return numText(di.Value);
				if (statusType == 2) {
					String file = deviceImageFile(di, statusImages);
					return file == null || file.equals("") ? null : getBitmap(file, width, height);
				}
				return null;
			}
			// -500 is an RSS item, always read as one row's text; there is no image for it.
			if (ref == -500) {
				if (statusType == 2)
					return null;
				return get_RSSData_StatusItem_to_Object(replacementVars(rssURL), rssTable, rssItem, rssRow, 1, rssUser, rssPass, useCache);
			}
			// -200 to -235 are music fields, with keyString as the plug and keyNum2 as the API
			// number; codes in that range not listed below give null.
			if (ref <= -200 && ref >= -235) {
				MusicInfo mi = getMusicInfo(keyString, keyNum2);
				if (mi == null)
					return null;
				if (ref == -215) {
					if (statusType != 2 || mi.b06_Album_Art_File.equals(""))
						return null;
					// Loaded once and kept in the MusicInfo until UpdateMusicPlayerInfo clears it.
					if (mi.b06_Album_Art_Image == null)
						mi.b06_Album_Art_Image = getBitmap(mi.b06_Album_Art_File, width, height);
					return mi.b06_Album_Art_Image;
				}
				if (statusType == 2)
					return null;
				switch (ref) {
					case -200: return mi.b03_Track_Stream_Title;
					case -205: return mi.b04_Album_Name;
					case -210: return mi.b05_Artist_Name;
					case -220: return String.valueOf(mi.b01_Volume);
					case -225: return String.valueOf(mi.b02_PlayerPosition);
					case -230: return String.valueOf(mi.c10_Track_Length);
					// Player state 1, 2 or 3 reads Playing, Stopped or Paused; anything else reads
					// "".
					case -235: return mi.b00_PlayerState == 1 ? "Playing" : mi.b00_PlayerState == 2 ? "Stopped" : mi.b00_PlayerState == 3 ? "Paused" : "";
				}
				return null;
			}
			// -100 to -180 are thermostat fields: keyString is the plug, keyNum1 the thermostat
			// number, keyNum2 the sensor; there are no images.
			if (ref <= -100 && ref >= -180) {
				Thermostat t = Registry.thermMap.get(keyString + "_" + keyNum1);
				if (t == null || statusType == 2)
					return null;
				// The name needs no sensor, so it is read before the sensor lookup.
				if (ref == -180)
					return t.ThermName;
				ThermSensor ts = t.Sensors.get("K" + keyNum2);
				if (ts == null)
					return null;
				switch (ref) {
					case -100: return numText(ts.Current_Temp);
					case -110: return String.valueOf(ts.Current_HeatSet);
					case -120: return String.valueOf(ts.Current_CoolSet);
					// Example: set mode 2 reads "Cool"; an unknown 7 reads "7".
					case -130: return pick(ts.Current_Set_Mode, "Off", "Heat", "Cool", "Auto");
					case -140: return pick(ts.Current_OpStatus, "Idle", "Heating", "Cooling");
					case -150: return pick(ts.Current_Fan, "Auto", "On");
					case -160: return pick(ts.Current_Fan_Set, "Auto", "On");
					case -170: return pick(ts.Current_Hold_Set, "Off", "On");
				}
				return null;
			}
			if (ref == -602) {
				if (statusType != 2)
					return null;
				// A camera given by keyNum1 wins over the one last opened by BuildSpecialScreen;
				// with neither, no request is made and err[0] reports the failure.
				int cam = keyNum1 != 0 ? keyNum1 : currentCamID;
				Bitmap b = cam > 0 ? decodeImage(serverReply("GETCAMERAIMAGE", String.valueOf(cam))) : null;
				if (b == null && err != null && err.length > 0)
					err[0] = 1;
				return b;
			}
			if (ref == -603) {
				if (statusType == 1) {
					EnergyInfo ei = Registry.energyMap.get(currentEnergyKey);
					return ei == null ? null : ei.Name;
				}
				if (statusType != 2 || keyString == null)
					return null;
				// The graph name is the part of keyString before the first '|', so "Daily|x" asks
				// for "Daily".
				String graph = keyString.split("\\|", -1)[0];
				return graph.equals("") ? null : decodeImage(serverReply("GETENERGYGRAPH", graph));
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in get_ItemStatus_to_Object: " + ex.getMessage());
		}
		// Any other ref, such as 0, gives null, as does any failure.
		return null;
	}

	/** names[n], or the number itself when out of range. */
	private static String pick(int n, String... names) {
		return n >= 0 && n < names.length ? names[n] : String.valueOf(n);
	}
}
