package com.evravan.hstouch;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.evravan.utils.Utils;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		if (Utils.win == null) Utils.win = this;	// restored before the main activity: the config folder needs a context
		Preferences.updateConnectionList(this, (ListPreference) findPreference("connection_mode"));
		for (int i = 0; i < 5; i++)
			Preferences.updateFileList(this, (ListPreference) findPreference("XML_PATH_" + i));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// values take effect at once
		Preferences.SetPreferences(this);
		// a design file chosen for the current server is loaded and its main screen shown
		if (TCP.xmlLoaded && !Preferences.getSavedXMLPath(this).equals(Registry.LoadedXMLFile)) {
			Preferences.AutoSetConfigPaths(this);
			TCP.reloadXML = true;
		}
	}
}
