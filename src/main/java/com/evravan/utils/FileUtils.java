/*
 * Maps relative names to paths under the activity's files/config folder and builds received files
 * in three steps: createFile empties "<name>.part", appendToFile adds Base64-decoded chunks to it,
 * and commitFile moves it onto "<name>". Failures are only logged.
 */
package com.evravan.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files in the app's config folder (which holds a cache/ folder). SENDFILE writes into
 * "<name>.part"; the file takes its name on commit.
 */
public class FileUtils {
	public static String getActualPath(String relPath) {
		File dir = new File(Utils.win.getFilesDir(), "config");
		// Runs on every call, so cache/ exists before anything is read or written.
		new File(dir, "cache").mkdirs();
		return new File(dir, relPath).getPath();
	}

	public static void createFile(String name) {
		try {
			File f = new File(getActualPath(name + ".part"));
			f.getParentFile().mkdirs();
			// Opening without append truncates an earlier part file, so a resent file starts
			// empty.
			new FileOutputStream(f).close();
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error creating file " + name + ": " + ex.getMessage());
		}
	}

	public static void appendToFile(String name, String data) {
		try {
			FileOutputStream out = new FileOutputStream(getActualPath(name + ".part"), true);
			try {
				out.write(Base64.decode(data));
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error appending to file " + name + ": " + ex.getMessage());
		}
	}

	public static void commitFile(String name) {
		File part = new File(getActualPath(name + ".part"));
		File f = new File(getActualPath(name));
		if (f.exists())
			f.delete();
		if (!part.renameTo(f))
			Log.d("HSTOUCH", "Error committing file " + name);
	}
}
