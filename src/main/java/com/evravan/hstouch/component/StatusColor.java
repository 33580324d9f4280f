package com.evravan.hstouch.component;

import android.util.Log;

/**
 * Maps a status text (SCMatchMode "MatchStatus") or a value range (SCValue "n" or "lo-hi") to
 * font and back colours and an optional replacement text.
 */
public class StatusColor {
	public String SCMatchMode = "";
	public String SCStatus = "";
	public String SCValue = "";
	public int SCFontColor;
	public int SCBackColor;
	public String SCAltText = "";

	public boolean setProperty(String key, String value) {
		try {
			if (key.equals("SCMatchMode"))
				SCMatchMode = value;
			else if (key.equals("SCStatus"))
				SCStatus = value;
			else if (key.equals("SCValue"))
				SCValue = value;
			else if (key.equals("SCFontColor"))
				SCFontColor = Integer.parseInt(value);
			else if (key.equals("SCBackColor"))
				SCBackColor = Integer.parseInt(value);
			else if (key.equals("SCAltText"))
				SCAltText = value;
		} catch (Exception ex) {
			Log.d("HSTOUCH", "StatusColor property " + key + ": " + ex.getMessage());
			return false;
		}
		return true;
	}
}
