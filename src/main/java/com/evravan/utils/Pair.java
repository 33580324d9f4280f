package com.evravan.utils;

/**
 * A list row: the text shown, its value and a tag.
 */
public class Pair {
	public String Name = "";
	public String Value = "";
	public String Tag = "";
}
