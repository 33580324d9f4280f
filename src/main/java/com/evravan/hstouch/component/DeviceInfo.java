package com.evravan.hstouch.component;

import java.util.ArrayList;

/**
 * A device of the server, kept in Registry.devMap under "K" + its ref.
 */
public class DeviceInfo {
	public String Name = "";
	public String Location = "";
	public String Location2 = "";
	public String dev_type_string = "";
	public double Value;
	public int misc;		// bit 0x20: hidden
	public boolean can_dim;
	public ArrayList<CAPIControl> Control = new ArrayList<CAPIControl>();
	public DeviceStatus Status = new DeviceStatus();

	public static class DeviceStatus {
		public String status = "";
		public String imagefile = "";
	}
}
