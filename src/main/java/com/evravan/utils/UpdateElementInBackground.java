package com.evravan.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.evravan.hstouch.component.ImageWidget;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Loads the image an ImageWidget's deselected state asks for off the UI thread, then hands it to
 * the widget and redraws it. Every run leaves haveImageBitmap or haveplImageBitmap set (a failed
 * load gives haveImageBitmap with a null bitmap), so the redraw consumes the result instead of
 * starting another load.
 */
public class UpdateElementInBackground extends AsyncTask<String, Void, Void> {

	public ImageWidget w;

	private Bitmap bitmap = null;
	private GifDrawable gif = null;

	@Override
	protected void onPreExecute() {
		// Set before the task is queued, so a video refresh does not start a second load meanwhile.
		w.fetchingImage = true;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			if (w.hsStatusTypeDeSel == 2) {
				bitmap = (Bitmap) Utils.get_ItemStatus_to_Object(w.hsStatusRefDeSel, w.hsStatusDeSelKeyString, w.hsStatusDeSelKeynum1, w.hsStatusDeSelKeynum2, 2,
						w.rssURLDeSel, w.rssTableDeSel, w.rssItemDeSel, w.rssRowDeSel, w.rssUserDeSel, w.rssPassDeSel,
						w.statusImages, true, w.width, w.height, w.id, new int[1]);
			} else if (!w.imageFile.equals("")) {
				if (w.imageFile.toLowerCase().endsWith(".gif")) {
					gif = new GifDrawable(FileUtils.getActualPath(w.imageFile));
				} else {
					bitmap = Utils.getBitmap(w.imageFile, 0, 0);
				}
			} else if (!w.imageFileURL.equals("")) {
				bitmap = Utils.get_ItemStatus_Image_for_UI(Utils.replacementVars(w.imageFileURL), "", w.width, w.height, true, true);
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in UpdateElementInBackground: " + ex.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The results are handed over on the UI thread, where ImageWidget.Draw reads them.
		if (gif != null) {
			w.pl_imageBitmap = gif;
			w.haveplImageBitmap = true;
		} else {
			w.imageBitmap = bitmap;
			w.haveImageBitmap = true;
		}
		w.fetchingImage = false;
		if (w.iv != null) {
			w.Draw(false, (Activity) w.iv.getContext());
		}
	}
}
