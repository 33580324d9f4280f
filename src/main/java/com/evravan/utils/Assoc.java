package com.evravan.utils;

/**
 * A label's text and colours, as a status colour association changes them.
 */
public class Assoc {
	public String txt = "";
	public int fcolor;
	public int bcolor;
}
