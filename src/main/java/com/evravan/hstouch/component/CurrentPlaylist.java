package com.evravan.hstouch.component;

/**
 * One track of a music player's current playlist.
 */
public class CurrentPlaylist {
	public String Track = "";
	public String Artist = "";
	public String Album = "";
}
