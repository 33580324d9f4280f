package com.evravan.hstouch.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.evravan.utils.Utils;

/**
 * A group (frame) of widgets. Its view shows the back colour or the back image; widgets whose
 * MemberOfGroupName names it add its left and top to their own.
 */
public class GroupWidget extends BaseWidget {

	public static final String LEFT = "Left";
	public static final String TOP = "Top";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String ZORDER = "ZOrder";
	public static final String BACKCOLOR = "BackColor";
	public static final String BACK_IMG_FILE = "BackImageFile";
	public static final String VISIBLE = "_Visible";

	public int left;
	public int top;
	public int width;
	public int height;
	public int backColor;
	public String zOrder = "Back";
	public String backImageFile = "";
	public boolean visible = true;
	public ImageView iv;

	@Override
	public boolean setProperty(String property, String propValue) {

		super.setProperty(property, propValue);

		try {
			if (property.equals(LEFT)) {
				left = Integer.parseInt(propValue);
			} else if (property.equals(TOP)) {
				top = Integer.parseInt(propValue);
			} else if (property.equals(WIDTH)) {
				width = Integer.parseInt(propValue);
			} else if (property.equals(HEIGHT)) {
				height = Integer.parseInt(propValue);
			} else if (property.equals(ZORDER)) {
				zOrder = propValue;
			} else if (property.equals(BACKCOLOR)) {
				backColor = Integer.parseInt(propValue);
			} else if (property.equals(BACK_IMG_FILE)) {
				backImageFile = propValue;
			} else if (property.equals(VISIBLE)) {
				visible = Boolean.parseBoolean(propValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public View Draw(boolean selected, final Activity activity) {

		if (iv == null) {

			if (!scaled) {
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				scaled = true;
			}

			iv = new ImageView(activity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.setMargins(left, top, 0, 0);
			iv.setLayoutParams(lp);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (Enabled == false) {
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Draw(true, activity);
						HandleAction(true, false, activity);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Draw(false, activity);
						HandleAction(false, false, activity);
					}
					return true;
				}
			});
		}

		// The back colour always lies under the image, so a missing image file shows the colour.
		iv.setBackgroundColor(backColor);
		Bitmap b = null;
		if (!backImageFile.equals("")) {
			try {
				b = Utils.getBitmap(backImageFile, 0, 0);
			} catch (Exception ex) {
				Log.d("HSTOUCH", "Error in GroupWidget image: " + ex.getMessage());
			}
		}
		iv.setImageBitmap(b);

		iv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		return iv;
	}
}
