package com.evravan.hstouch;

import android.util.Log;

import com.evravan.hstouch.component.BaseWidget;
import com.evravan.hstouch.component.CameraInfo;
import com.evravan.hstouch.component.DeviceInfo;
import com.evravan.hstouch.component.EnergyInfo;
import com.evravan.hstouch.component.EventInfo;
import com.evravan.hstouch.component.GroupWidget;
import com.evravan.hstouch.component.HSTouchData;
import com.evravan.hstouch.component.Screen;
import com.evravan.hstouch.component.Thermostat;
import com.evravan.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the loaded design (app data, screens, widgets) and the server's data (devices,
 * thermostats, events, energy meters, cameras).
 */
public class Registry {
	public static HSTouchData appData = new HSTouchData();
	public static HashMap<String, DeviceInfo> devMap = new HashMap<String, DeviceInfo>();		// "K" + ref
	public static HashMap<String, Thermostat> thermMap = new HashMap<String, Thermostat>();	// PlugName + "_" + ThermNumber
	public static HashMap<Integer, EventInfo> eventMap = new HashMap<Integer, EventInfo>();
	public static HashMap<String, EnergyInfo> energyMap = new HashMap<String, EnergyInfo>();
	public static HashMap<String, Pair> energyGraphsMap = new HashMap<String, Pair>();
	public static HashMap<String, CameraInfo> camMap = new HashMap<String, CameraInfo>();
	public static ArrayList<Screen> screens = new ArrayList<Screen>();
	public static ArrayList<BaseWidget> widgetList = new ArrayList<BaseWidget>();
	public static String screenPassCode = "";
	public static String LoadedXMLFile = "";

	public static HSTouchData getAppData() {
		return appData;
	}

	public static void setAppData(HSTouchData data) {
		if (data != null)
			appData = data;
	}

	public static void addScreen(Screen s) {
		screens.add(s);
	}

	public static void addWidget(BaseWidget w) {
		widgetList.add(w);
	}

	/**
	 * Forgets the loaded design, so that a newly parsed one replaces it.
	 */
	public static void clear() {
		Log.d("HSTOUCH", "Clearing the loaded design");
		screens = new ArrayList<Screen>();
		widgetList = new ArrayList<BaseWidget>();
		appData = new HSTouchData();
	}

	public static BaseWidget getWidgetByID(double id) {
		for (BaseWidget w : widgetList) {
			if (w.id != null && w.id == id)
				return w;
		}
		return null;
	}

	/**
	 * A new list of the widgets on the screen, titles matched without regard to case.
	 */
	public static ArrayList<BaseWidget> getWidgetsForScreen(String screenName) {
		ArrayList<BaseWidget> list = new ArrayList<BaseWidget>();
		for (BaseWidget w : widgetList) {
			if (w.screenName.equalsIgnoreCase(screenName))
				list.add(w);
		}
		return list;
	}

	/**
	 * The group widget whose MyName is the given name (a widget's MemberOfGroupName), or null.
	 */
	public static GroupWidget getGroupWidget(String name) {
		for (BaseWidget w : widgetList) {
			if (w instanceof GroupWidget && w.myName.equals(name))
				return (GroupWidget) w;
		}
		return null;
	}
}
