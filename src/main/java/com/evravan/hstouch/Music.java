package com.evravan.hstouch;

import android.util.Log;

public class Music {

	/** Adds the track (or the album / artist when track is "") to the player's current playlist. */
	public static void MusicAddTrackToPlaylist(String plug, int apiNum, String artist, String album, String track)
	{
		try {
			int idx = TCP.serverCmd(1, "ADDTOPLAYLIST", plug + "|" + apiNum + "|" + artist + "|" + album + "|" + track);
			if (idx != 0)
				TCP.getResponse(idx, 8);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error adding to playlist: " + ex.getMessage());
		}
	}
}
