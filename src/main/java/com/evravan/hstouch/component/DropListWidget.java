package com.evravan.hstouch.component;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evravan.hstouch.Registry;
import com.evravan.utils.Pair;
import com.evravan.utils.Utils;

import java.util.ArrayList;

/**
 * Drop-down list (a Spinner). The items come from the status value list (status type 3) or from
 * SelectText/SelectValue. Choosing an item sets text, selectedValue and SelectedIndex and runs the
 * change actions, as a text box does.
 */
public class DropListWidget extends BaseWidget {

	public static final String LEFT = "Left";
	public static final String TOP = "Top";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String ZORDER = "ZOrder";
	public static final String MEMBER_OF_GROUP_NAME = "MemberOfGroupName";
	public static final String TEXT = "Text";
	public static final String FONT_NAME = "FontName";
	public static final String FONT_SIZE = "FontSize";
	public static final String FONT_STYLE = "FontStyle";
	public static final String FONT_COLOR = "FontColor";
	public static final String BACKCOLOR = "BackColor";
	public static final String VISIBLE = "_Visible";

	public int left;
	public int top;
	public int width;
	public int height;
	public int fontColor;
	public int backColor;
	public boolean visible = true;
	public String zOrder = "Back";
	public String memberOfGroupName = "";
	public String text = "";
	public String selectedValue = "";
	public String fontName = "";
	public String fontSize = "";
	public String fontStyle = "";
	public ArrayList<String> selectText = new ArrayList<String>();
	public ArrayList<String> selectValue = new ArrayList<String>();
	public ArrayList<Pair> statusValues = new ArrayList<Pair>();
	public int SelectedIndex = -1;
	public Spinner sp;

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
			} else if (property.equals(TEXT)) {
				text = propValue;
			} else if (property.equals(FONT_NAME)) {
				fontName = propValue;
			} else if (property.equals(FONT_SIZE)) {
				fontSize = propValue;
			} else if (property.equals(FONT_STYLE)) {
				fontStyle = propValue;
			} else if (property.equals(FONT_COLOR)) {
				fontColor = Integer.parseInt(propValue);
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

	/**
	 * Fills statusValues: the status value list for status type 3, else the select lists (a
	 * missing value takes its text).
	 */
	private void loadValues(Activity activity) {
		statusValues = new ArrayList<Pair>();
		if (hsStatusTypeDeSel == 3) {
			ArrayList<Pair> values = getStatusValueArray(false, 0, activity);
			if (values != null) {
				statusValues = values;
			}
		} else {
			for (int i = 0; i < selectText.size(); i++) {
				Pair p = new Pair();
				p.Name = selectText.get(i);
				p.Value = i < selectValue.size() ? selectValue.get(i) : p.Name;
				statusValues.add(p);
			}
		}
	}

	private void select(int index) {
		Pair p = statusValues.get(index);
		SelectedIndex = index;
		text = p.Name;
		selectedValue = p.Value;
	}

	@Override
	public View Draw(boolean selected, final Activity activity) {

		if (sp == null) {

			if (!scaled) {
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				scaled = true;
			}

			loadValues(activity);

			ArrayList<String> names = new ArrayList<String>();
			int initial = 0;
			for (int i = 0; i < statusValues.size(); i++) {
				names.add(statusValues.get(i).Name);
				if (statusValues.get(i).Name.equalsIgnoreCase(text)) {
					initial = i;
				}
			}
			// The shown item is the chosen one: the item named by Text, else the first.
			if (names.size() > 0) {
				select(initial);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return style(super.getView(position, convertView, parent));
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return style(super.getDropDownView(position, convertView, parent));
				}

				private View style(View v) {
					if (v instanceof TextView) {
						TextView tv = (TextView) v;
						tv.setTextColor(fontColor);
						tv.setTypeface(TextBoxWidget.getTypeface(fontName, fontStyle));
						try {
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextBoxWidget.getTextSize(fontSize));
						} catch (Exception ex) {
							Log.d("HSTOUCH", "Error setting font: " + ex.getMessage());
						}
					}
					return v;
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			sp = new Spinner(activity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.setMargins(left + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).left),
					top + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).top), 0, 0);
			sp.setLayoutParams(lp);
			sp.setBackgroundColor(backColor);
			sp.setAdapter(adapter);
			if (names.size() > 0) {
				sp.setSelection(initial, false);
			}
			// The Spinner reports its first (automatic) selection too; only a change away from the
			// item already chosen counts as the user's choice.
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
					if (position == SelectedIndex || position < 0 || position >= statusValues.size()) {
						return;
					}
					select(position);
					// a choice changes the list's value, like an edit of a text box
					HandleAction(true, true, activity);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			sp.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return Enabled == false;
				}
			});
		}

		sp.setEnabled(Enabled);
		sp.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		return sp;
	}
}
