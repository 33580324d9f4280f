package com.evravan.hstouch.component;

/**
 * An event of the server, kept in Registry.eventMap under its ref.
 */
public class EventInfo {
	public String Group = "";
	public String Name = "";
	public int EvRef;
}
