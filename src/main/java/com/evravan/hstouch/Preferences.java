/*
 * Holds connection and display settings in static fields, loaded from the default
 * SharedPreferences and written back so that each value read is also stored. Five server slots,
 * numbered 0 to 4, each have a label, user name, password and XML config path; slots 1 to 4 also
 * have a host and port, while slot 0 returns fixed ones. setSelectedConnectionMode turns a label
 * into a "Server N" string, and setServerIndex, getSelectedXMLPath and getSavedXMLPath branch on
 * that string. Until SetPreferences and AutoSetConfigPaths run, the getters return only the
 * fields' initial values.
 */
package com.evravan.hstouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Preferences {
	/**
	 * The setter in this class only ever stores "Server 0" to "Server 4" here, which is what the
	 * branching methods below compare against.
	 */
	public static String selectedConnectionMode = "Server 0";
	private static String ip1 = "";
	private static String ip2 = "";
	private static String ip3 = "";
	private static String ip4 = "";
	private static int port1 = 10200;
	private static int port2 = 10200;
	private static int port3 = 10200;
	private static int port4 = 10200;
	private static String username = "";
	private static String username0 = "";
	private static String username1 = "";
	private static String username2 = "";
	private static String username3 = "";
	private static String username4 = "";
	private static String password = "";
	private static String password0 = "";
	private static String password1 = "";
	private static String password2 = "";
	private static String password3 = "";
	private static String password4 = "";
	private static String label0 = "MyEvraVan";
	private static String label1 = "";
	private static String label2 = "";
	private static String label3 = "";
	private static String label4 = "";
	public static String zipcode = "03110";
	public static String clientName = "Android";
	public static String fontScaling = "0.0";
	public static String myHSURL = "https://systems.example/getsystems";
	/**
	 * Parses fontScaling as a float; any failure, such as "abc" or a null string, yields 0 instead
	 * of throwing. Example: "1.25" gives 1.25f.
	 */
	public static float getFontScaling(){
		try {
			return Float.valueOf(fontScaling);	
		} catch (Exception e) {
			return 0f;
		}
	}
	
	public static boolean dimSystemBar;
	public static boolean hideActionBar;
	public static boolean autosize;
	/**
	 * Mirrors the stored connection_mode preference; nothing in this class copies it into
	 * selectedConnectionMode or back.
	 */
	private static String connectionMode = "Server 0";
	/**
	 * Maps the selected "Server N" string to the numeric TCP.serverIndex; "Ask" maps to 1, and any
	 * other string leaves the index unchanged.
	 */
	public static void setServerIndex(){
		if (Preferences.getSelectedConnectionMode().equals("Server 0")) {
			TCP.serverIndex = 0;
		} else if (Preferences.getSelectedConnectionMode().equals("Server 1")) {
			TCP.serverIndex = 1;
		} else if (Preferences.getSelectedConnectionMode().equals("Server 2")) {
			TCP.serverIndex = 2;
		} else if (Preferences.getSelectedConnectionMode().equals("Server 3")) {
			TCP.serverIndex = 3;
		} else if (Preferences.getSelectedConnectionMode().equals("Server 4")) {
			TCP.serverIndex = 4;
		} else if (Preferences.getSelectedConnectionMode().equals("Ask")) {
			TCP.serverIndex = 1;
		}
	}
	/**
	 * In-memory config paths per slot, filled by AutoSetConfigPaths or setXMLPath; before either
	 * runs they are empty.
	 */
	private static String xmlPath0 = "";
	private static String xmlPath1 = "";
	private static String xmlPath2 = "";
	private static String xmlPath3 = "";
	private static String xmlPath4 = "";

	/**
	 * Reads the in-memory path for the selected slot, so it reflects the last AutoSetConfigPaths
	 * or setXMLPath call; a mode outside "Server 0" to "Server 4", such as "Ask", returns an empty
	 * string without calling FileUtils.
	 */
	public static String getSelectedXMLPath(){
		if (Preferences.getSelectedConnectionMode().equals("Server 0")) {
			return FileUtils.getActualPath(xmlPath0);
		} else if (Preferences.getSelectedConnectionMode().equals("Server 1")) {
			return FileUtils.getActualPath(xmlPath1);
		} else if (Preferences.getSelectedConnectionMode().equals("Server 2")) {
			return FileUtils.getActualPath(xmlPath2);
		} else if (Preferences.getSelectedConnectionMode().equals("Server 3")) {
			return FileUtils.getActualPath(xmlPath3);
		} else if (Preferences.getSelectedConnectionMode().equals("Server 4")) {
			return FileUtils.getActualPath(xmlPath4);
		} else {
			return "";
		}
	}
	/**
	 * Reads the path straight from storage instead of the fields; a slot never saved yields
	 * "auto.xml", passed to FileUtils.getActualPath as is rather than resolved through autoConfig.
	 */
	public static String getSavedXMLPath(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (Preferences.getSelectedConnectionMode().equals("Server 0")) {
			return FileUtils.getActualPath(prefs.getString("XML_PATH_0", "auto.xml"));
		} else if (Preferences.getSelectedConnectionMode().equals("Server 1")) {
			return FileUtils.getActualPath(prefs.getString("XML_PATH_1", "auto.xml"));
		} else if (Preferences.getSelectedConnectionMode().equals("Server 2")) {
			return FileUtils.getActualPath(prefs.getString("XML_PATH_2", "auto.xml"));
		} else if (Preferences.getSelectedConnectionMode().equals("Server 3")) {
			return FileUtils.getActualPath(prefs.getString("XML_PATH_3", "auto.xml"));
		} else if (Preferences.getSelectedConnectionMode().equals("Server 4")) {
			return FileUtils.getActualPath(prefs.getString("XML_PATH_4", "auto.xml"));
		} else {
			return "";
		}
	}
	/**
	 * Updates the slot 0 user name in memory and storage together; commit writes synchronously and
	 * its success flag is ignored.
	 */
	public static void setMyHSUsername(String user, Context context){
		username0 = user;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username0", username0);
		editor.commit();
	}
	public static void setMyHSPassword(String pass, Context context){
		password0 = pass;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password0", password0);
		editor.commit();
	}
	/**
	 * Compares against the labels in slot order, so if two labels are equal the lower slot wins;
	 * an unmatched string, including "Ask", selects "Server 0". Example: with label1 "Demo
	 * Server", passing "Demo Server" selects "Server 1". A null argument throws
	 * NullPointerException.
	 */
	public static void setSelectedConnectionMode(String connection){
		if (connection.equals(label0)) {
			selectedConnectionMode = "Server 0";	
		} else if (connection.equals(label1)) {
			selectedConnectionMode = "Server 1";
		} else if (connection.equals(label2)) {
			selectedConnectionMode = "Server 2";
		} else if (connection.equals(label3)) {
			selectedConnectionMode = "Server 3";
		} else if (connection.equals(label4)) {
			selectedConnectionMode = "Server 4";
		} else {
			//Default to main EvraVan server instead
			selectedConnectionMode = "Server 0";
		}
	}
	/**
	 * Saves one slot's path to both storage and memory; a serverNumber outside 0 to 4 changes
	 * nothing, though the empty edit is still committed.
	 */
	public static void setXMLPath(String path, Context context, int serverNumber){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		switch (serverNumber) {
		case 0:
			editor.putString("XML_PATH_0", path);
			xmlPath0 = path;
			break;
		case 1:
			editor.putString("XML_PATH_1", path);
			xmlPath1 = path;
			break;
		case 2:
			editor.putString("XML_PATH_2", path);
			xmlPath2 = path;
			break;			
		case 3:
			editor.putString("XML_PATH_3", path);
			xmlPath3 = path;
			break;
		case 4:
			editor.putString("XML_PATH_4", path);
			xmlPath4 = path;
			break;
		default:
			break;
		}
		editor.commit();
	}

	/**
	 * Picks a file name from the directory given by FileUtils.getActualPath(""): first any .xml
	 * whose lower-cased name contains the lower-cased device model, then any .xml naming the
	 * display size either way round, e.g. "800x1280" or "1280x800", and not containing "auto".
	 * Matching is by substring in listing order, so the first hit wins; with no listing or no
	 * match it returns "default.xml".
	 */
	private static String autoConfig() {
        // Try to automatically find the config file to use
		//First check if there are any XML files with the device model in the filename
		String model = Build.MODEL.toLowerCase();
		String[] files = null;
        File configDir = new File(FileUtils.getActualPath(""));
        
        files = configDir.list();
        // File.list returns null when the path is not a readable directory, so that case skips
        // straight to the resolution search.
        if (files != null) {
        for (String filename : files) {
            if (filename.toLowerCase().endsWith(".xml") && filename.toLowerCase().contains(model)) {
            	//Matched the model name, use this one
                return filename;
            }
        }
        }
        
        //Didn't match the model name, check if any match the screen resolution
        String resolution = String.valueOf(Utils.win.getWindowManager().getDefaultDisplay().getHeight()) + "x" + String.valueOf(Utils.win.getWindowManager().getDefaultDisplay().getWidth());
        // Both orders are built because the height and width reported depend on the current
        // orientation.
        String resolution_inverse = String.valueOf(Utils.win.getWindowManager().getDefaultDisplay().getWidth()) + "x" + String.valueOf(Utils.win.getWindowManager().getDefaultDisplay().getHeight());
        
        configDir = new File(FileUtils.getActualPath(""));
        files = configDir.list();
        if (files != null) {
        for (String filename : files) {
            if (filename.toLowerCase().endsWith(".xml") && (filename.toLowerCase().contains(resolution) || filename.toLowerCase().contains(resolution_inverse)) && !filename.toLowerCase().contains("auto")) {
            	//Matched the resolution, use this one
                return filename;
            }
        }
        }
        
        return "default.xml";
    }
	
	/**
	 * For each slot, keeps the stored path unless it is missing or exactly "auto.xml", in which
	 * case autoConfig picks one; the pick is saved back, so later calls find a concrete name and
	 * search no more. Example: if XML_PATH_2 was never saved and no file matches, xmlPath2 and
	 * XML_PATH_2 both become "default.xml".
	 */
	public static void AutoSetConfigPaths(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		xmlPath0 = prefs.getString("XML_PATH_0", "auto.xml");
		if (xmlPath0.equals("auto.xml")) xmlPath0 = autoConfig();
		editor.putString("XML_PATH_0", xmlPath0);
		xmlPath1 = prefs.getString("XML_PATH_1", "auto.xml");
		if (xmlPath1.equals("auto.xml")) xmlPath1 = autoConfig();
		editor.putString("XML_PATH_1", xmlPath1);
		xmlPath2 = prefs.getString("XML_PATH_2", "auto.xml");
		if (xmlPath2.equals("auto.xml")) xmlPath2 = autoConfig();
		editor.putString("XML_PATH_2", xmlPath2);
		xmlPath3 = prefs.getString("XML_PATH_3", "auto.xml");
		if (xmlPath3.equals("auto.xml")) xmlPath3 = autoConfig();
		editor.putString("XML_PATH_3", xmlPath3);
		xmlPath4 = prefs.getString("XML_PATH_4", "auto.xml");
		if (xmlPath4.equals("auto.xml")) xmlPath4 = autoConfig();
		editor.putString("XML_PATH_4", xmlPath4);
		editor.commit();
	}

	/**
	 * Loads each setting with its default and writes it back, so defaults become stored values
	 * after the first run. dim_system_bar, hide_action_bar and font_scaling are read but not
	 * written back, and label0 is not loaded here, so it keeps its initial value.
	 */
	public static void SetPreferences(Context context) {
		//Load saved preferences into memory (for faster access later)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		

		ip1 = prefs.getString("ip_1", "demo.evravan.com");
		editor.putString("ip_1", ip1);
		ip2 = prefs.getString("ip_2", "");
		editor.putString("ip_2", ip2);
		ip3 = prefs.getString("ip_3", "");
		editor.putString("ip_3", ip3);
		ip4 = prefs.getString("ip_4", "");
		editor.putString("ip_4", ip4);
		label1 = prefs.getString("server_1_label", "Demo Server");
		editor.putString("server_1_label", label1);
		label2 = prefs.getString("server_2_label", "Server 2");
		editor.putString("server_2_label", label2);
		label3 = prefs.getString("server_3_label", "Server 3");
		editor.putString("server_3_label", label3);
		label4 = prefs.getString("server_4_label", "Server 4");
		editor.putString("server_4_label", label4);
		username = prefs.getString("username", "default");
		editor.putString("username", username);
		password = prefs.getString("password", "default");
		editor.putString("password", password);
		username0 = prefs.getString("username0", "");
		editor.putString("username0", username0);
		password0 = prefs.getString("password0", "");
		editor.putString("password0", password0);
		username1 = prefs.getString("username1", "default");
		editor.putString("username1", username1);
		password1 = prefs.getString("password1", "default");
		editor.putString("password1", password1);
		username2 = prefs.getString("username2", "default");
		editor.putString("username2", username2);
		password2 = prefs.getString("password2", "default");
		editor.putString("password2", password2);
		username3 = prefs.getString("username3", "default");
		editor.putString("username3", username3);
		password3 = prefs.getString("password3", "default");
		editor.putString("password3", password3);
		username4 = prefs.getString("username4", "default");
		editor.putString("username4", username4);
		password4 = prefs.getString("password4", "default");
		editor.putString("password4", password4);
		connectionMode = prefs.getString("connection_mode", "Server 0");
		editor.putString("connection_mode", connectionMode);
		dimSystemBar = prefs.getBoolean("dim_system_bar", false);
		hideActionBar = prefs.getBoolean("hide_action_bar", false);
		autosize = prefs.getBoolean("auto_size", true);
		editor.putBoolean("auto_size", autosize);
		fontScaling = prefs.getString("font_scaling","0");
		// Only a stored value other than "0" is pushed into Registry.appData.fontScaling; the
		// default "0" leaves that value as it was.
		if (!fontScaling.equals("0")) Registry.appData.fontScaling = getFontScaling();
		zipcode = prefs.getString("zipcode","03110");
		editor.putString("zipcode", zipcode);
		clientName = prefs.getString("client_name","Android");
		editor.putString("client_name", clientName);
		myHSURL = prefs.getString("myhs_url", "https://systems.example/getsystems");
		editor.putString("myhs_url", myHSURL);
		//Need to make sure preference values are actual numbers
		try{
			port1 = Integer.parseInt(prefs.getString("port_1", "10200"));
			editor.putString("port_1", String.valueOf(port1));
		} catch(Exception e) {
			port1 = 10200;
			Toast.makeText(context, "Warning: Invalid local port specified. Defaulting to port 10200. Please set this in the preferences.", 5).show();
		}
		try{
			port2 = Integer.parseInt(prefs.getString("port_2", "10200"));
			editor.putString("port_2", String.valueOf(port2));
		} catch(Exception e) {
			port2 = 10200;
			Toast.makeText(context, "Warning: Invalid local port specified. Defaulting to port 10200. Please set this in the preferences.", 5).show();
		}
		try{
			port3 = Integer.parseInt(prefs.getString("port_3", "10200"));
			editor.putString("port_3", String.valueOf(port3));
		} catch(Exception e) {
			port3 = 10200;
			Toast.makeText(context, "Warning: Invalid local port specified. Defaulting to port 10200. Please set this in the preferences.", 5).show();
		}
		try{
			port4 = Integer.parseInt(prefs.getString("port_4", "10200"));
			editor.putString("port_4", String.valueOf(port4));
		} catch(Exception e) {
			port4 = 10200;
			Toast.makeText(context, "Warning: Invalid local port specified. Defaulting to port 10200. Please set this in the preferences.", 5).show();
		}
		editor.commit();
	}
	/**
	 * Sets only the displayed entries, six in all: label0, the four stored labels with "Server 1"
	 * to "Server 4" as defaults, and "Ask"; entry values are left untouched, and a null pref does
	 * nothing.
	 */
	public static void updateConnectionList(Context context, ListPreference pref) {
		if (pref != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			//here we are setting our Strings to the ListPreference 
			CharSequence[] entriesCharSequence = {label0,prefs.getString("server_1_label", "Server 1"),prefs.getString("server_2_label", "Server 2"),prefs.getString("server_3_label", "Server 3"),prefs.getString("server_4_label", "Server 4"), "Ask"};
			pref.setEntries(entriesCharSequence);
		}
	}
	/**
	 * Collects names ending exactly in ".xml", case-sensitive unlike autoConfig, and uses each as
	 * both entry label and value; an unreadable directory yields empty arrays, so the list shows
	 * no choices.
	 */
	public static void updateFileList(Context context, ListPreference pref) {
		if (pref != null) {
			//directory holding the config files
			File sdRoot = new File(FileUtils.getActualPath(""));
			
			//getting all the files in that directory
			String[] fileList = sdRoot.list();

			/* ArrayList that will host the values that we want to put on the listPreference */
			List<String> xml_Files = new ArrayList<String>();

			if (fileList != null) {
				for (String singleFile : fileList)
				{
					if (singleFile.endsWith(".xml"))
					{
						xml_Files.add(singleFile);
					}   
				}
			}

			CharSequence[] mNewValues = new CharSequence[xml_Files.size()];
			CharSequence[] mNewNames = new CharSequence[xml_Files.size()];
			for (int i = 0; i < xml_Files.size(); i++) {

				mNewValues[i] = xml_Files.get(i);
				mNewNames[i] = xml_Files.get(i);
			}

			pref.setEntries(mNewNames);
			pref.setEntryValues(mNewValues);
		}
	}

	public static String getSelectedConnectionMode(){
		return selectedConnectionMode;
	}
	public static String getConnectionMode(){
		return connectionMode;
	}

	/**
	 * A slot number outside 0 to 4 falls back to slot 1; getIP, getPort, getUsername and
	 * getPassword use the same fallback.
	 */
	public static String getLabel(int serverNo) {
		switch (serverNo) {
		case 0:
			return label0;
		case 1:
			return label1;
		case 2:
			return label2;
		case 3:
			return label3;
		case 4:
			return label4;
		default:
			return label1;
		}
	}

	/**
	 * Slot 0 always returns a fixed host rather than a stored one; hosts for slots 1 to 4 come
	 * from SetPreferences, with only slot 1 given a non-empty default.
	 */
	public static String getIP(int serverNo){
		switch (serverNo) {
		case 0:
			return "connected2.evravan.com";
		case 1:
			return ip1;
		case 2:
			return ip2;
		case 3:
			return ip3;
		case 4:
			return ip4;
		default:
			return ip1;
		}
	}

	/**
	 * Slot 0's port is fixed at 10200, independent of port_1 to port_4 and of any parse failure
	 * there.
	 */
	public static int getPort(int serverNo){
		switch (serverNo) {
		case 0:
			return 10200;
		case 1:
			return port1;
		case 2:
			return port2;
		case 3:
			return port3;
		case 4:
			return port4;
		default:
			return port1;
		}
	}

	/**
	 * Slot 0's name defaults to empty and is set through setMyHSUsername, while slots 1 to 4
	 * default to "default" in SetPreferences.
	 */
	public static String getUsername(int serverNo){
		switch (serverNo) {
		case 0:
			return username0;
		case 1:
			return username1;
		case 2:
			return username2;
		case 3:
			return username3;
		case 4:
			return username4;
		default:
			return username1;
		}
	}

	/**
	 * Slot 0's password defaults to empty and is set through setMyHSPassword; the others come only
	 * from SetPreferences.
	 */
	public static String getPassword(int serverNo){
		switch (serverNo) {
		case 0:
			return password0;
		case 1:
			return password1;
		case 2:
			return password2;
		case 3:
			return password3;
		case 4:
			return password4;
		default:
			return password1;
		}
	}
}
