/*
 * Loads the saved configuration XML into Registry through a SAX parse that uses XMLHandler as its
 * content handler. A missing file, a failure to open it or to build the parser, and a parse error
 * each end the call early. Only a parse that finishes without throwing sets TCP.xmlLoaded.
 */
package com.evravan.hstouch.xml;

import android.content.Context;
import android.util.Log;

import com.evravan.hstouch.Preferences;
import com.evravan.hstouch.Registry;
import com.evravan.hstouch.TCP;

import java.io.File;
import java.io.FileReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ConfigParser {
	public static void parseConfig (Context context) {
		Log.d("HSTOUCH", "Start parsing XML file...");
		FileReader file;
        File f = new File(Preferences.getSavedXMLPath(context));
        if(!f.exists()) {
            Log.d("HSTOUCH", "Configuration file not found: " + f.getName());
            // A missing file is reported both to the log and to TCP.messageQ, and Registry is left
            // untouched.
            TCP.messageQ.add("Configuration file not found: " + f.getName());

            return;
        }
		try {
			file = new FileReader(f);
		}
		catch (Exception e) {
			Log.e("FileRead", "Error reading file:");
			e.printStackTrace();
			return;
		}
		// The path is recorded before parsing starts, so it is set even when the parse later
		// fails.
		Registry.LoadedXMLFile = Preferences.getSavedXMLPath(context);
		// parse XML file
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// a SAX parser that is not namespace-aware may leave localName empty (the JDK's does)
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			sp = spf.newSAXParser();
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		XMLReader xr;
		try {
			xr = sp.getXMLReader();
		}
		catch (Exception e) {
			Log.e("XMLReader", "Error creating XML Reader:");
			e.printStackTrace();
			return;
		}
		// do not resolve external entities from the configuration file
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e) {
			// If the reader rejects either feature, the error is printed and the parse still
			// proceeds.
			e.printStackTrace();
		}
		XMLHandler userHandler = new XMLHandler();
		xr.setContentHandler(userHandler);
		// a newly loaded design replaces the old one
		Registry.clear();
		try {
			xr.parse(new InputSource(file));
		}
		catch (Exception e) {
			Log.e("XMLParsing", "Error parsing XML:");
			e.printStackTrace();
			return;
		}
		finally {
			// The reader is closed whether the parse returns or throws.
			try { file.close(); } catch (Exception e) {}
		}
		// Registry was cleared before the parse, so after a parse error it holds only what the
		// handler added up to that point and this flag is not set.
		TCP.xmlLoaded = true;
		Log.d("HSTOUCH", "End parsing XML file...");
	}
}
