package com.evravan.hstouch.component;

/**
 * Maps a status text (SIMatchMode "MatchStatus": the status starts with SIStatus, ignoring case)
 * or a value range (SIValue "n" or "lo-hi") to an image file.
 */
public class StatusImage {
	public String SIMatchMode = "";
	public String SIStatus = "";
	public String SIValue = "";
	public String SIImageFile = "";

	public boolean setProperty(String key, String value) {
		try {
			if (key.equals("SIMatchMode"))
				SIMatchMode = value;
			else if (key.equals("SIStatus"))
				SIStatus = value;
			else if (key.equals("SIValue"))
				SIValue = value;
			else if (key.equals("SIImageFile"))
				SIImageFile = value;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
}
