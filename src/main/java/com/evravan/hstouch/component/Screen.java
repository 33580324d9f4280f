package com.evravan.hstouch.component;

import android.util.Log;
import android.widget.RelativeLayout;

/**
 * A screen of the design. rl is the layout BuildScreen draws it into.
 */
public class Screen {
	public String screenTitle = "";
	public String passcode = "";
	public String LastScreenPasscode = "";
	public long LastTimePasscodeUsed;
	public int width;
	public int height;
	public int backColor;
	public String backImageFile = "";
	public RelativeLayout rl;

	/**
	 * Applies one element of the screen. An unknown key changes nothing; a number that fails to
	 * parse leaves its field as it was and returns false.
	 */
	public boolean setProperty(String key, String value) {
		try {
			if (key.equals("ScreenTitle"))
				screenTitle = value;
			else if (key.equals("Passcode"))
				passcode = value;
			else if (key.equals("Width"))
				width = Integer.parseInt(value);
			else if (key.equals("Height"))
				height = Integer.parseInt(value);
			else if (key.equals("BackColor"))
				backColor = Integer.parseInt(value);
			else if (key.equals("BackImageFile"))
				backImageFile = value;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Screen property " + key + ": " + ex.getMessage());
			return false;
		}
		return true;
	}
}
