/*
 * An EditText widget built from design properties: setProperty fills the fields, the first Draw
 * scales them and creates the view, and every later Draw only reapplies its enabled state and
 * visibility. A TextWatcher marks the box as edited. commitText optionally strips line breaks and
 * hands the text to ForceTextChange, and it runs on the keyboard's action or when focus leaves an
 * edited box. Touches go to HandleAction as a press and a release, and the box still receives
 * them.
 */
package com.evravan.hstouch.component;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evravan.hstouch.Registry;
import com.evravan.utils.Utils;

/**
 * Text entry box. Finishing an edit (Done / Enter, or leaving the box after typing) runs the
 * change actions through BaseWidget.ForceTextChange.
 */
public class TextBoxWidget extends BaseWidget {

	/**
	 * Design property keys, matched exactly with case; any other key is handled by BaseWidget
	 * alone.
	 */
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
	public static final String STRIP_CRLF = "_StripCRLF";
	public static final String VISIBLE = "_Visible";

	public int left;
	public int top;
	public int width;
	public int height;
	public int fontColor;
	public int backColor;
	public boolean stripCRLF;
	public boolean visible = true;
	public String zOrder = "Back";
	public String memberOfGroupName = "";
	public String text = "";
	public String fontName = "";
	public String fontSize = "";
	public String fontStyle = "";
	public EditText et;
	// Set by typing (or actions 53/54) so that leaving the box runs the change actions only once.
	private boolean edited = false;

	@Override
	public boolean setProperty(String property, String propValue) {

		// Every key goes to BaseWidget first and its result is not used; only a parse failure
		// below makes this method return false.
		super.setProperty(property, propValue);

		try {
			// Integer.parseInt throws on text such as "12.5" or "", which lands in the catch and
			// returns false with the field unchanged.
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
			} else if (property.equals(STRIP_CRLF)) {
				stripCRLF = Boolean.parseBoolean(propValue);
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
	 * Typeface for a design font, as the label chooses it: serif, sans mono (monospace) or sans;
	 * style "Bold", "Italic" or "Bold Italic".
	 */
	static Typeface getTypeface(String fontName, String fontStyle) {
		// Any other style text, including "", stays NORMAL.
		int style = Typeface.NORMAL;
		if (fontStyle.equals("Bold"))
			style = Typeface.BOLD;
		else if (fontStyle.equals("Italic"))
			style = Typeface.ITALIC;
		else if (fontStyle.equals("Bold Italic"))
			style = Typeface.BOLD_ITALIC;
		String name = fontName.toLowerCase();
		// The first test that matches wins, so any name containing "serif" gets serif, even one
		// that also contains "sans".
		if (name.contains("serif"))
			return Typeface.create("serif", style);
		if (name.contains("sans mono"))
			return Typeface.create("monospace", style);
		return Typeface.create("sans", style);
	}

	/**
	 * Text size in pixels for a design font size, scaled like the label's.
	 */
	static float getTextSize(String fontSize) {
		// Example: "12" with fontScaling 1.5 and scaleH 2 gives 12 * 1.5 * 2 = 36 px. A non-number
		// throws here, and Draw catches it.
		return Utils.fixSizeFont(Float.parseFloat(fontSize) * Registry.getAppData().fontScaling);
	}

	private void commitText(Activity activity) {
		// Cleared first so that a commit from the keyboard action is not repeated when focus later
		// leaves the box.
		edited = false;
		if (stripCRLF) {
			String s = et.getText().toString();
			String stripped = s.replace("\r", "").replace("\n", "");
			if (!stripped.equals(s)) {
				// setText fires afterTextChanged, which sets edited back to true; clearing it
				// again stops the next focus loss from committing a second time.
				et.setText(stripped);
				edited = false;
			}
		}
		ForceTextChange(activity);
	}

	@Override
	public View Draw(boolean selected, final Activity activity) {

		if (et == null) {

			// scaled keeps the design-to-screen scaling from being applied to these fields more
			// than once.
			if (!scaled) {
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				scaled = true;
			}

			et = new EditText(activity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			// A member of a group is placed relative to the group widget's left and top, looked up
			// by name.
			lp.setMargins(left + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).left),
					top + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).top), 0, 0);
			et.setLayoutParams(lp);
			// One line with a Done key, so Enter and Done reach the editor action listener instead
			// of inserting a newline.
			et.setSingleLine(true);
			et.setImeOptions(EditorInfo.IME_ACTION_DONE);
			et.setPadding(0, 0, 0, 0);
			et.setText(text);
			et.setTextColor(fontColor);
			et.setBackgroundColor(backColor);
			et.setTypeface(getTypeface(fontName, fontStyle));
			// getTextSize throws on an empty or non-numeric size; the box then keeps the
			// EditText's default text size.
			try {
				et.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(fontSize));
			} catch (Exception ex) {
				Log.d("HSTOUCH", "Error setting font: " + ex.getMessage());
			}

			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					edited = true;
				}
			});
			// Done/Go/... from the keyboard (event null) or Enter (key down only; the key up that
			// follows reaches the listener again and is only consumed).
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						commitText(activity);
					}
					// Returning true consumes every action, so the TextView's default handling of
					// Done does not run after the commit.
					return true;
				}
			});
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Only an edited box commits on losing focus, so moving through untouched
					// boxes runs no change actions.
					if (!hasFocus && edited) {
						commitText(activity);
					}
				}
			});
			// The touch still reaches the EditText (false), so it takes focus and the keyboard.
			et.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A disabled box consumes the touch, so it gets neither focus nor the
					// keyboard.
					if (Enabled == false) {
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Because et already exists, these Draw calls only reapply the enabled
						// state and visibility.
						Draw(true, activity);
						HandleAction(true, false, activity);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						Draw(false, activity);
						HandleAction(false, false, activity);
					}
					return false;
				}
			});
		}

		// Runs on every Draw so later changes to Enabled or visible reach the view; INVISIBLE
		// keeps the box's space in the layout.
		et.setEnabled(Enabled);
		et.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		return et;
	}
}
