package com.evravan.hstouch.component;

/**
 * An energy meter of the server, kept in Registry.energyMap.
 */
public class EnergyInfo {
	public int ref_root;
	public String Location = "";
	public String Location2 = "";
	public String Name = "";
	public String key = "";
}
