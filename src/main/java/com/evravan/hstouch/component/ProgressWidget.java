package com.evravan.hstouch.component;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evravan.hstouch.Registry;
import com.evravan.utils.Utils;

/**
 * Horizontal progress bar showing a status value (status type 3) between minimum and maximum.
 * Every Draw reads the value again, so a redraw after a status change shows the new value.
 */
public class ProgressWidget extends BaseWidget {

	public static final String LEFT = "Left";
	public static final String TOP = "Top";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String ZORDER = "ZOrder";
	public static final String MEMBER_OF_GROUP_NAME = "MemberOfGroupName";
	public static final String MINIMUM = "Minimum";
	public static final String MAXIMUM = "Maximum";
	public static final String FORECOLOR = "ForeColor";
	public static final String BACKCOLOR = "BackColor";
	public static final String VISIBLE = "_Visible";

	public int left;
	public int top;
	public int width;
	public int height;
	public int minimum = 0;
	public int maximum = 100;
	public int foreColor;
	public int backColor;
	public double value = 0;
	public boolean visible = true;
	public String zOrder = "Back";
	public String memberOfGroupName = "";
	public RelativeLayout rl;
	public ProgressBar pb;
	// No pointer image is drawn; BaseWidget.free clears the field with the others.
	public ImageView pointer;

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
			} else if (property.equals(MEMBER_OF_GROUP_NAME)) {
				memberOfGroupName = propValue;
			} else if (property.equals(MINIMUM)) {
				minimum = Integer.parseInt(propValue);
			} else if (property.equals(MAXIMUM)) {
				maximum = Integer.parseInt(propValue);
			} else if (property.equals(FORECOLOR)) {
				foreColor = Integer.parseInt(propValue);
			} else if (property.equals(BACKCOLOR)) {
				backColor = Integer.parseInt(propValue);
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

		if (rl == null) {

			if (!scaled) {
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				scaled = true;
			}

			rl = new RelativeLayout(activity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.setMargins(left + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).left),
					top + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).top), 0, 0);
			rl.setLayoutParams(lp);

			pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			pb.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			pb.setIndeterminate(false);
			pb.setProgressTintList(ColorStateList.valueOf(foreColor));
			pb.setProgressBackgroundTintList(ColorStateList.valueOf(backColor));
			// The bar itself takes the touches, so a hidden bar (HideUnHide) takes none.
			pb.setOnTouchListener(new View.OnTouchListener() {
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
			rl.addView(pb);
		}

		try {
			if (hsStatusTypeDeSel == 3) {
				if (hsStatusRefDeSel > 0) {
					DeviceInfo d = Registry.devMap.get("K" + String.valueOf(hsStatusRefDeSel));
					if (d != null) {
						value = d.Value;
					}
				} else {
					String str = (String) Utils.get_ItemStatus_to_Object(hsStatusRefDeSel, hsStatusDeSelKeyString, hsStatusDeSelKeynum1, hsStatusDeSelKeynum2, 3,
							rssURLDeSel, rssTableDeSel, rssItemDeSel, rssRowDeSel, rssUserDeSel, rssPassDeSel, statusImages, true, width, height, id, new int[1]);
					if (str != null) {
						value = Double.parseDouble(str.trim());
					}
				}
			}
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in ProgressWidget: " + ex.getMessage());
		}

		// The bar runs from 0 to maximum - minimum; values outside the range are clamped.
		int range = maximum - minimum;
		if (range <= 0) {
			range = 1;
		}
		int progress = (int) Math.round(value - minimum);
		pb.setMax(range);
		pb.setProgress(Math.max(0, Math.min(range, progress)));

		pb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		return rl;
	}
}
