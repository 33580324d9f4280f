package com.evravan.hstouch.component;

/**
 * A camera of the server, kept in Registry.camMap.
 */
public class CameraInfo {
	public String CamName = "";
	public int CamID;
}
