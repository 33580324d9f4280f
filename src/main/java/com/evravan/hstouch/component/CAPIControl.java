package com.evravan.hstouch.component;

/**
 * One control (button, range, ...) a device offers.
 */
public class CAPIControl {
	public int PairType;
	public String Label = "";
	public String ControlValue = "";
	public String ControlData = "";
	public int ControlType;
	public int ControlUse;		// 3: range control
}
