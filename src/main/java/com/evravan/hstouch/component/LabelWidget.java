/*
 * Turns a set of named string properties into an Android label that is drawn either as a Button or
 * as a WebView. setProperty parses each incoming name/value pair into a field, so it should run
 * before the first Draw, because that first call scales the geometry and builds the view from
 * whatever the fields hold then. Each later Draw only restyles the existing view for the selected
 * or unselected state. It then refreshes the text, background image or numeric value from a status
 * lookup chosen by hsStatusTypeDeSel. Touch, focus and key listeners created in Draw call back
 * into Draw and HandleAction, so user input re-enters the same styling path.
 */
package com.evravan.hstouch.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evravan.hstouch.Registry;
import com.evravan.utils.Assoc;
import com.evravan.utils.Utils;

public class LabelWidget extends BaseWidget {
	/**
	 * Property names compared with equals in setProperty, so incoming names must match these
	 * strings exactly, case and spelling included.
	 */
	public static final String ALLOW_NAV = "_AllowNavigation";
	public static final String BORDER_STYLE = "_BorderStyle";
    public static final String HONOR_ALL_RELEASES = "_HonorAllReleases";
    public static final String IS_HTML = "_IsHTML";
    public static final String VISIBLE = "_Visible";
	public static final String BACK_COLOR = "BackColor";
	public static final String BACK_COLOR_SELECTED = "BackColorSelected";
	public static final String BACK_IMG_FILE = "BackImageFile";
	public static final String BACK_IMG_FILE_SEL = "BackImageFileSelected";
	public static final String BACK_IMG_FILE_URL = "BackImageFileURL";
	public static final String BACK_IMG_FILE_SELECTED_URL = "BackImageFileDelectedURL";
	public static final String FONT_COLOR = "FontColor";
	public static final String FONT_COLOR_SEL = "FontColorSelected";
	public static final String FONT_NAME = "FontName";
	public static final String FONT_NAME_SEL = "FontNameSelected";
	public static final String FONT_SIZE = "FontSize";
	public static final String FONT_SIZE_SEL = "FontSizeSelected";
	public static final String FONT_STYLE = "FontStyle";
	public static final String FONT_STYLE_SEL = "FontStyleSelected";
	public static final String HEIGHT = "Height";
	public static final String IMG_FILE = "ImageFile";
	public static final String IMG_FILE_SEL = "ImageFileSelected";
	public static final String IMG_FORMAT_SEL = "ImageFormatSelected";
	public static final String LEFT = "Left";
	public static final String MARGUEE_TEXT_INCREMENT = "MargueeTextIncrement";
	public static final String MARQUEE_TEXT = "MarqueeText";
	public static final String MARQUEE_TEXT_SPEED = "MarqueeTextSpeed";
	public static final String MEMBER_OF_GROUP_NAME = "MemberOfGroupName";
	public static final String NO_PRESS = "NoPress";
	public static final String RSS_ITEM_DESEL = "RSSItemDeSel";
	public static final String RSS_ITEM_SEL = "RSSItemSel";
	public static final String RSS_ROW_DESEL = "RSSRowDeSel";
	public static final String RSS_ROW_SEL = "RSSRowSel";
	public static final String RSS_TABLE_DESEL = "RSSTableDeSel";
	public static final String RSS_TABLE_SEL = "RSSTableSel";
	public static final String RSS_URL_DESEL = "RSSURLDeSel";
	public static final String RSS_URL_SEL = "RSSURLSel";
	public static final String TEXT = "Text";
	public static final String TEXT_ALIGN = "TextAlign";
	public static final String TOP = "Top";
	public static final String VALUE_STATUS_MODIFIER_NUMBER = "ValueStatusModifierNumber";
	public static final String VALUE_STATUS_MODIFIER_TYPE = "ValueStatusModifierType";
	public static final String WIDTH = "Width";
	public static final String ZORDER = "ZOrder";

    /**
     * Each code is a distinct single value, and Draw's switch matches exactly one of them; a
     * combined value such as 1|2 = 3 hits no case and keeps the Button's default gravity.
     */
    public static final int ALIGN_BOTTOM_CENTER = 512;
    public static final int ALIGN_BOTTOM_LEFT = 256;
    public static final int ALIGN_BOTTOM_RIGHT = 1024;
	public static final int ALIGN_CENTER = 32;
	public static final int ALIGN_MIDDLE_LEFT = 16;
    public static final int ALIGN_MIDDLE_RIGHT = 64;
    public static final int ALIGN_TOP_CENTER = 2;
    public static final int ALIGN_TOP_LEFT = 1;
    public static final int ALIGN_TOP_RIGHT = 4;

	/**
	 * Stays null until the first non-HTML Draw; the status text path also clears it once a URL
	 * switches the label over to a WebView.
	 */
	public Button button; // The android UI button
	public boolean allowNavigation;
	/**
	 * Colors are parsed with Integer.parseInt and passed straight to Android's
	 * setBackgroundColor/setTextColor, so they are packed ARGB ints; opaque white, for example,
	 * arrives as "-1".
	 */
	public int backColor; // The color to draw under the text
	public int backColorSelected; // The color to draw under the text when it is
									// selected
	public int fontColor; // Color of the text
	public int fontColorSelected; // Color of the text when it is selected
	/**
	 * Draw may enlarge this at creation when the font size estimate does not fit, shifting top
	 * upward to compensate.
	 */
	public int height; // The height of the label's bounding box
	/**
	 * Left, top, width and height hold raw values until the first Draw scales them once through
	 * Utils.fixSizeW/fixSizeH.
	 */
	public int left; // The distance from the left of the page
	public boolean marqueeText; // If true, the text scrolls as a marquee
	public int marqueeTextIncrement;
	public int marqueeTextSpeed;
	public int textAlign; // One of the ALIGN_ values above
	public int top; // Distance from the top of the screen
	public int width; // Width of the label's bounding box
	/**
	 * Factor or divisor for numeric status values in case 3 of Draw; the division is done in
	 * double, so 0 with "Divide" yields "Infinity" or "NaN" rather than an exception.
	 */
	int ValueStatusModifierNumber;
	/**
	 * The type of modification for status values of ValueStatus type object.
	 * Handled values are "None", "Multiply" and "Divide".
	 */
	String ValueStatusModifierType = "";
	/**
	 * Created when isHTML is set, or later when a status text result starts with "http".
	 */
	WebView webview;

	/**
	 * Z order of the label, "Back" by default.
	 */
	public String zOrder = "Back";

	/**
	 * Name of the group this label belongs to, empty if none.
	 */
	public String memberOfGroupName = "";

	/**
	 * Font names are lowercased in setProperty, so setFont's contains checks for "serif", "sans
	 * mono" and "sans" ignore the case of the input; sizes stay strings and are parsed only when
	 * drawing.
	 */
	public String fontName = "";
	public String fontSize = "";
	public String fontStyle = "";
	public String fontStyleSelected = "";
	public String fontSizeSelected = "";
	public String fontNameSelected = "";
	/**
	 * When true, no touch listener is attached, so taps neither redraw nor trigger HandleAction;
	 * the key listener still does.
	 */
	public boolean noPress = false;

	/**
	 * Image file of the label.
	 */
	public String imageFile = "";

	/**
	 * Image file of the label when selected.
	 */
	public String imageFileSelected = "";

	/**
	 * Background image file of the label.
	 */
	public String backImageFile = "";

	/**
	 * Background image file of the label when selected.
	 */
	public String backImageFileSelected = "";

	/**
	 * Consulted for both selected and unselected backgrounds: "Normal" centers the bitmap at its
	 * own size, while any other value leaves the drawable's default fill.
	 */
	public String imageFormatSelected = "";
	public String backImageFileURL = "";
	public String backImageFileSelectedURL = "";

	public String borderStyle = "None"; // Type of border around the label
	public boolean isHTML = false;
	public boolean honorAllReleases = false; // If true, a cancelled touch is
												// also handled as a release
	public boolean visible = true; // If false, the label is drawn invisible

	/**
	 * The text shown on the label
	 */
	public String text = "";
	/**
	 * Keeps the raw Text value; text is overwritten with the displayed result, and this is the
	 * fallback when a status text lookup returns null.
	 */
	public String original_text = "";
	/**
	 * Set when the last styling pass installed a bitmap background, so the status color step does
	 * not paint a solid color over the image.
	 */
	private boolean hasBackgroundImage = false;

	/**
	 * The base class sees every property first; a matching key here is then parsed into its field.
	 * A parse failure, e.g. Left = "12px", is caught, printed, and returns false with the field
	 * unchanged. Unknown names return true. Boolean.parseBoolean only accepts "true" in any case,
	 * so "1" or "yes" become false. A null value fails for numbers and lowercased names but
	 * becomes false for booleans.
	 */
	@Override
	public boolean setProperty(String propName, String value) {
		super.setProperty(propName, value);
		try {
			if (propName.equals(LEFT))
				left = Integer.parseInt(value);
			else if (propName.equals(TOP))
				top = Integer.parseInt(value);
			else if (propName.equals(WIDTH))
				width = Integer.parseInt(value);
			else if (propName.equals(HEIGHT))
				height = Integer.parseInt(value);
			else if (propName.equals(ZORDER))
				zOrder = value;
			else if (propName.equals(MEMBER_OF_GROUP_NAME))
				memberOfGroupName = value;
			else if (propName.equals(FONT_NAME))
				fontName = value.toLowerCase();
			else if (propName.equals(FONT_SIZE))
				fontSize = value;
			else if (propName.equals(FONT_STYLE))
				fontStyle = value;
			else if (propName.equals(FONT_COLOR))
				fontColor = Integer.parseInt(value);
			else if (propName.equals(TEXT_ALIGN))
				textAlign = Integer.parseInt(value);
			else if (propName.equals(FONT_COLOR_SEL))
				fontColorSelected = Integer.parseInt(value);
			else if (propName.equals(FONT_STYLE_SEL))
				fontStyleSelected = value;
			else if (propName.equals(FONT_SIZE_SEL))
				fontSizeSelected = value;
			else if (propName.equals(FONT_NAME_SEL))
				fontNameSelected = value.toLowerCase();
			else if (propName.equals(NO_PRESS))
				noPress = Boolean.parseBoolean(value);
			else if (propName.equals(MARQUEE_TEXT))
				marqueeText = Boolean.parseBoolean(value);
			else if (propName.equals(MARQUEE_TEXT_SPEED))
				marqueeTextSpeed = Integer.parseInt(value);
			else if (propName.equals(MARGUEE_TEXT_INCREMENT))
				marqueeTextIncrement = Integer.parseInt(value);
			else if (propName.equals(IMG_FILE))
				imageFile = value;
			else if (propName.equals(IMG_FILE_SEL))
				imageFileSelected = value;
			else if (propName.equals(BACK_IMG_FILE))
				backImageFile = value;
			else if (propName.equals(BACK_IMG_FILE_SEL))
				backImageFileSelected = value;
			else if (propName.equals(BACK_IMG_FILE_URL))
				backImageFileURL = value;
			else if (propName.equals(BACK_IMG_FILE_SELECTED_URL))
				backImageFileSelectedURL = value;
			else if (propName.equals(IMG_FORMAT_SEL))
				imageFormatSelected = value;
			else if (propName.equals(BACK_COLOR))
				backColor = Integer.parseInt(value);
			else if (propName.equals(BACK_COLOR_SELECTED))
				backColorSelected = Integer.parseInt(value);
			else if (propName.equals(BORDER_STYLE))
				borderStyle = value;
			else if (propName.equals(IS_HTML))
				isHTML = Boolean.parseBoolean(value);
			else if (propName.equals(ALLOW_NAV))
				allowNavigation = Boolean.parseBoolean(value);
			else if (propName.equals(HONOR_ALL_RELEASES))
				honorAllReleases = Boolean.parseBoolean(value);
			else if (propName.equals(VISIBLE))
				visible = Boolean.parseBoolean(value);
			else if (propName.equals(RSS_URL_SEL))
				rssURLSel = value;
			else if (propName.equals(RSS_TABLE_SEL))
				rssTableSel = value;
			else if (propName.equals(RSS_ITEM_SEL))
				rssItemSel = value;
			else if (propName.equals(RSS_ROW_SEL))
				rssRowSel = Integer.parseInt(value);
			else if (propName.equals(RSS_URL_DESEL))
				rssURLDeSel = value;
			else if (propName.equals(RSS_TABLE_DESEL))
				rssTableDeSel = value;
			else if (propName.equals(RSS_ITEM_DESEL))
				rssItemDeSel = value;
			else if (propName.equals(RSS_ROW_DESEL))
				rssRowDeSel = Integer.parseInt(value);
			else if (propName.equals(VALUE_STATUS_MODIFIER_TYPE))
				ValueStatusModifierType = value;
			else if (propName.equals(VALUE_STATUS_MODIFIER_NUMBER))
				ValueStatusModifierNumber = Integer.parseInt(value);

			else if (propName.equals(TEXT)) {
				// Do not let text go through replacement vars yet, we do not
				// want them replaced yet.
				text = value;
				// Assigned before the null check, so original_text can stay null while text is
				// replaced by "".
				original_text = value;
				if (text == null) {
					text = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Maps the exact, case-sensitive style names to a Typeface style, falling back to normal for
	 * any other name. The family is chosen by substring in order: "serif" is tested first, so
	 * "sans serif" gets serif, and "sans mono" is tested before plain "sans". The size is applied
	 * in pixels as Utils.fixSizeFont(size × fontScaling).
	 */
	@SuppressWarnings("deprecation")
	private void setFont(String fontName, String fontSize, String fontStyle) {
		// Unknown names stay normal.
		int style = Typeface.NORMAL;
		if (fontStyle.equals("Italic"))
			style = Typeface.ITALIC;
		else if (fontStyle.equals("Regular"))
			style = Typeface.NORMAL;
		else if (fontStyle.equals("Bold"))
			style = Typeface.BOLD;
		else if (fontStyle.equals("Bold Italic"))
			style = Typeface.BOLD_ITALIC;

		Typeface tf = null;
		if (fontName.contains("serif"))
			tf = Typeface.create("serif", style);
		else if (fontName.contains("sans mono"))
			tf = Typeface.create("monospace", style);
		else if (fontName.contains("sans"))
			tf = Typeface.create("sans", style);
		else
			tf = Typeface.create("sans", style);

		if (button != null) {
			try {
				button.setTypeface(tf);
				// The typeface is applied before the size is parsed, so an empty or unparsable
				// size still changes the typeface, then logs and keeps the old text size.
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont(Float
						.parseFloat(fontSize)
						* Registry.getAppData().fontScaling));
			} catch (Exception e) {
				Log.d("HSTOUCH", "Error setting font: " + e.getMessage());
			}
		}
	}

	/**
	 * If current state is selected this is TRUE
	 */
	@Override
	public View Draw(boolean selected, final Activity activity) {

		// Without a microphone, the label named "microphone" gets no view at all, and this return
		// also skips the lastUpdateMillis update.
		if (Utils.hasMic == false && myName.equals("microphone")) {
			return null;
		}

		// The view is built only while neither view exists; once case 1 swaps in a WebView, button
		// is null but webview is set, so no rebuild happens.
		if (button == null && webview == null) {
			// The scaled flag keeps geometry from being scaled twice across repeated Draw calls.
			if (!this.scaled) {
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				this.scaled = true;
			}
			// Down draws selected and fires HandleAction(true); up draws unselected and fires
			// HandleAction(false); cancel always redraws unselected but fires the action only with
			// honorAllReleases. Returning true for every event, disabled or not, consumes the
			// gesture so the later up and cancel events reach this listener.
			final View.OnTouchListener otl = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (Enabled == false) {
						return true;
					}
					if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						LabelWidget.this.Draw(true, activity);
						LabelWidget.this.HandleAction(true, false, activity);

					} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
						LabelWidget.this.Draw(false, activity);
						LabelWidget.this.HandleAction(false, false, activity);

					} else if (arg1.getAction() == MotionEvent.ACTION_CANCEL) {
						LabelWidget.this.Draw(false, activity);
						if (honorAllReleases) {
							LabelWidget.this.HandleAction(false, false,
									activity);
						}

					}
					return true;
				}
			};

			// In HTML mode, the raw Text value is loaded as a URL without replacement vars. The
			// position is offset by the group widget's left/top when memberOfGroupName is set,
			// e.g. left 10 in a group at left 100 gives margin 110.
			if (isHTML) {
				// Create webview
				try {
					webview = new WebView(activity);
					webview.getSettings().setJavaScriptEnabled(true);
					// With a WebViewClient set, followed links load inside this WebView instead of
					// being handed to another app.
					webview.setWebViewClient(new WebViewClient());
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							width, height);
					lp.setMargins(left
							+ (this.memberOfGroupName.equals("") ? 0
									: Registry
											.getGroupWidget(
													this.memberOfGroupName)
											.left), top
							+ (this.memberOfGroupName.equals("") ? 0
									: Registry
											.getGroupWidget(
													this.memberOfGroupName)
											.top), 0, 0);
					webview.setLayoutParams(lp);
					webview.loadUrl(text);
				} catch (Exception e) {
					Log.d("HSTOUCH", "Error creating webview: " + e.getMessage());
				}
			} else {
				try {

					// Create new button if we haven't already
					button = new Button(activity);

					// Removing the transformation method drops the Button's default all-caps
					// rendering, so the text shows as typed.
					button.setText(text);
					button.setTransformationMethod(null);
					// Focus from keyboard or D-pad navigation is rendered as the selected state.
					button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								Draw(true, activity);
							} else {
								Draw(false, activity);
							}

						}
					});

					// Enter, D-pad center or gamepad A, on release, act like a touch-up; any other
					// key returns false so default handling such as focus movement continues.
					button.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								if ((KeyEvent.KEYCODE_ENTER == keyCode)
										|| (KeyEvent.KEYCODE_DPAD_CENTER == keyCode)
										|| (KeyEvent.KEYCODE_BUTTON_A == keyCode)) {
									Draw(false, activity);
									HandleAction(false, false, activity);
									return true;
								}
							}
							return false;
						}
					});

					// Adjust the button's height if text can't fit
					int hestimate = (int) ((Double.parseDouble(fontSize) * .75) + Double
							.parseDouble(fontSize));
					if (height < hestimate) {
						int diff = hestimate - height;
						if ((diff & 1) == 1) {
							height = hestimate + 1;
						} else
							height = hestimate;
						if (diff != 0) {
							this.top -= diff / 2;
							if (this.top < 0)
								this.top = 0;
						}
					}

					// Set the initial position and size
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							width, height);
					// Same group offset as the HTML path, computed after the height adjustment so
					// the shifted top is used.
					lp.setMargins(left
							+ (this.memberOfGroupName.equals("") ? 0
									: Registry
											.getGroupWidget(
													this.memberOfGroupName)
											.left), top
							+ (this.memberOfGroupName.equals("") ? 0
									: Registry
											.getGroupWidget(
													this.memberOfGroupName)
											.top), 0, 0);
					button.setLayoutParams(lp);

					if (noPress == false) {
						button.setOnTouchListener(otl);
					}

					// Set the text alignment
					switch (textAlign) {
					case LabelWidget.ALIGN_BOTTOM_CENTER:
						button.setGravity(Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL);
						break;
					case LabelWidget.ALIGN_BOTTOM_LEFT:
						button.setGravity(Gravity.BOTTOM | Gravity.LEFT);
						break;
					case LabelWidget.ALIGN_BOTTOM_RIGHT:
						button.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
						break;
					case LabelWidget.ALIGN_CENTER:
						button.setGravity(Gravity.CENTER);
						break;
					case LabelWidget.ALIGN_MIDDLE_LEFT:
						button.setGravity(Gravity.LEFT
								| Gravity.CENTER_VERTICAL);
						break;
					case LabelWidget.ALIGN_MIDDLE_RIGHT:
						button.setGravity(Gravity.RIGHT
								| Gravity.CENTER_VERTICAL);
						break;
					case LabelWidget.ALIGN_TOP_CENTER:
						button.setGravity(Gravity.TOP
								| Gravity.CENTER_HORIZONTAL);
						break;
					case LabelWidget.ALIGN_TOP_LEFT:
						button.setGravity(Gravity.TOP | Gravity.LEFT);
						break;
					case LabelWidget.ALIGN_TOP_RIGHT:
						button.setGravity(Gravity.TOP | Gravity.RIGHT);
						break;
					}

					// Zero padding lets the alignment reach the box edges instead of stopping at
					// the Button's default inset.
					button.setPadding(0, 0, 0, 0);
				} catch (Exception e) {
					Log.d("HSTOUCH", "Error creating label: " + e.getMessage());
				}
			}
		}

		// Each state tries an image file, then an image URL, then a plain color. If the chosen
		// bitmap loads as null, the previous background and hasBackgroundImage are left as they
		// were.
		if (button != null) {
			if (selected) {
				// Set the properties to selected values
				button.setTextColor(fontColorSelected);
				if (!"".equals(backImageFileSelected)) {
					Bitmap b = Utils.getBitmap(backImageFileSelected, 0, 0);
					if (b != null) {

						BitmapDrawable drawable = new BitmapDrawable(b);
						if (imageFormatSelected.equals("Normal")) {
							drawable.setGravity(Gravity.CENTER);
						}
						button.setBackgroundDrawable(drawable);
						this.hasBackgroundImage = true;
					}
				} else if (!"".equals(backImageFileSelectedURL)) {
					Bitmap b = Utils.get_ItemStatus_Image_for_UI(
							backImageFileSelectedURL, "", 0, 0, true, true);
					if (b != null) {

						BitmapDrawable drawable = new BitmapDrawable(b);
						if (imageFormatSelected.equals("Normal")) {
							drawable.setGravity(Gravity.CENTER);
						}
						button.setBackgroundDrawable(drawable);
						this.hasBackgroundImage = true;
					}
				} else {
					button.setBackgroundColor(backColorSelected);
					this.hasBackgroundImage = false;
				}
				// Set font information
				setFont(fontNameSelected, fontSizeSelected, fontStyleSelected);

			} else {
				// Not selected, set properties to default values.
				button.setTextColor(fontColor);
				if (!backImageFile.equals("")) {
					Bitmap b = Utils.getBitmap(backImageFile, 0, 0);
					if (b != null) {
						BitmapDrawable drawable = new BitmapDrawable(b);
						if (imageFormatSelected.equals("Normal")) {
							drawable.setGravity(Gravity.CENTER);
						}
						button.setBackgroundDrawable(drawable);
						this.hasBackgroundImage = true;
					}
				} else if (!backImageFileURL.equals("")) {
					Bitmap b = Utils.get_ItemStatus_Image_for_UI(
							backImageFileURL, "", 0, 0, true, true);
					if (b != null) {
						BitmapDrawable drawable = new BitmapDrawable(b);
						if (imageFormatSelected.equals("Normal")) {
							drawable.setGravity(Gravity.CENTER);
						}
						button.setBackgroundDrawable(drawable);
						this.hasBackgroundImage = true;
					}
				} else {
					button.setBackgroundColor(backColor);
					this.hasBackgroundImage = false;
				}
				// Set font information
				setFont(fontName, fontSize, fontStyle);
			}
		}
		// INVISIBLE hides the view but keeps its layout space.
		if (visible) {
			if (button != null)
				button.setVisibility(View.VISIBLE);
			if (webview != null)
				webview.setVisibility(View.VISIBLE);
		} else {
			if (button != null)
				button.setVisibility(View.INVISIBLE);
			if (webview != null)
				webview.setVisibility(View.INVISIBLE);
		}

		// Base colors for the current state, which checkStatusColorAssociation may rewrite through
		// assoc; statusError is a one-element out-parameter for the Utils lookups.
		int bcolor = selected ? backColorSelected : backColor;
		int fcolor = selected ? fontColorSelected : fontColor;
		Assoc assoc = new Assoc();
		int[] statusError = { 0 };

		// The status mode comes from hsStatusTypeDeSel in both states: 1 for text, 2 for an image,
		// 3 for a numeric value, and any other value means no status update.
		switch (hsStatusTypeDeSel) {
		case 1:
			String statusText = "";
			if (selected) {
				statusText = (String) Utils.get_ItemStatus_to_Object(hsStatusRefSel,
						hsStatusSelKeyString, hsStatusSelKeynum1,
						hsStatusSelKeynum2, 1, rssURLSel,
						rssTableSel, rssItemSel, rssRowSel, rssUserSel,
						rssPassSel, statusImages, true, this.width, this.height,this.id,  statusError);
				// For reference −500, a "no row" answer resets the row index to 0 and repeats the
				// lookup; the reset stays in the field, so later draws also start from row 0.
				if (hsStatusRefSel == -500 && statusText == "no row") {
				rssRowSel = 0;
				statusText = (String) Utils.get_ItemStatus_to_Object(hsStatusRefSel,
						hsStatusSelKeyString, hsStatusSelKeynum1,
						hsStatusSelKeynum2, 1, rssURLSel,
						rssTableSel, rssItemSel, rssRowSel, rssUserSel,
						rssPassSel, statusImages, true, this.width, this.height,this.id,  statusError);
				}
			} else {
				statusText = (String) Utils.get_ItemStatus_to_Object(
						hsStatusRefDeSel, hsStatusDeSelKeyString,
						hsStatusDeSelKeynum1, hsStatusDeSelKeynum2,
						1, rssURLDeSel, rssTableDeSel,
						rssItemDeSel, rssRowDeSel, rssUserDeSel, rssPassDeSel,
						statusImages, true, this.width, this.height,this.id,  statusError);
				if (hsStatusRefDeSel == -500 && statusText == "no row") {
				rssRowDeSel = 0;
				statusText = (String) Utils.get_ItemStatus_to_Object(
						hsStatusRefDeSel, hsStatusDeSelKeyString,
						hsStatusDeSelKeynum1, hsStatusDeSelKeynum2,
						1, rssURLDeSel, rssTableDeSel,
						rssItemDeSel, rssRowDeSel, rssUserDeSel, rssPassDeSel,
						statusImages, true, this.width, this.height,this.id,  statusError);
				}
			}

			// A null lookup falls back to the raw Text, and replacement vars are applied to
			// whichever text is used.
			if (statusText == null) {
				statusText = original_text;
			}
			String displayText = Utils.replacementVars(statusText);
			// Any result starting with "http", https included, is shown in a WebView. The view is
			// created once, placed like the button, and the button reference is cleared so Draw
			// returns the WebView. Load exceptions are ignored.
			if (displayText.startsWith("http")) {
				if (webview == null) {
				webview = new WebView(activity);
				webview.getSettings().setJavaScriptEnabled(true);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						width, height);
				lp.setMargins(left
						+ (this.memberOfGroupName.equals("") ? 0
								: Registry
										.getGroupWidget(this.memberOfGroupName)
										.left), top
						+ (this.memberOfGroupName.equals("") ? 0
								: Registry
										.getGroupWidget(this.memberOfGroupName)
										.top), 0, 0);
				webview.setLayoutParams(lp);
				if (this.button != null)
					this.button = null;
				}
				try{
					this.webview.loadUrl(displayText);
				}catch (Exception e){
				}

			}else if (isHTML) {
				webview.loadDataWithBaseURL(null, displayText, "text/html", "UTF-8",
						null);
				break;
			}

			// The colors always come from assoc, while the association's text replaces displayText
			// only when the check returns true.
			if (button != null) {
				assoc.bcolor = bcolor;
				assoc.fcolor = fcolor;
				assoc.txt = displayText;
				boolean b = checkStatusColorAssociation(assoc);
				if (b) {
					displayText = assoc.txt;
				}
				if (!this.hasBackgroundImage)
					button.setBackgroundColor(assoc.bcolor);
				button.setTextColor(assoc.fcolor);
				button.setText(displayText);
				// Marquee scrolling needs single-line mode and a selected view; a repeat limit of
				// −1 scrolls forever.
				if (marqueeText) {
					button.setSingleLine(true);
					button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					button.setMarqueeRepeatLimit(-1);
					button.setSelected(true);
				}
			}

			// Holds the displayed text; original_text keeps the raw value for the next fallback.
			this.text = displayText;
			break;
		// The background is cleared before the lookup, so a null bitmap leaves no background until
		// the next Draw's styling pass; hasBackgroundImage is not reset in that case.
		case 2:
			// An HTML or URL label has no button to show an image on.
			if (button == null)
				break;
			button.setBackgroundDrawable(null);
			Bitmap b;
			if (selected) {
				b = (Bitmap) Utils.get_ItemStatus_to_Object(hsStatusRefSel,
						hsStatusSelKeyString, hsStatusSelKeynum1,
						hsStatusSelKeynum2, 2, rssURLSel,
						rssTableSel, rssItemSel, rssRowSel, rssUserSel,
						rssPassSel, statusImages, true, this.width, this.height,this.id, statusError);
			} else {
				b = (Bitmap) Utils.get_ItemStatus_to_Object(hsStatusRefDeSel,
						hsStatusDeSelKeyString, hsStatusDeSelKeynum1,
						hsStatusDeSelKeynum2, 2,
						rssURLDeSel, rssTableDeSel, rssItemDeSel, rssRowDeSel,
						rssUserDeSel, rssPassDeSel, statusImages, true,
						this.width, this.height,this.id, statusError);
			}

			if (b != null) {
				BitmapDrawable drawable = new BitmapDrawable(b);
				if (imageFormatSelected.equals("Normal")) {
					drawable.setGravity(Gravity.CENTER);
				}
				button.setBackgroundDrawable(drawable);
				this.hasBackgroundImage = true;
			}
			break;
		case 3: {
			String vs;
			if (selected) {
				vs = (String) Utils.get_ItemStatus_to_Object(hsStatusRefSel,
						hsStatusSelKeyString, hsStatusSelKeynum1,
						hsStatusSelKeynum2, 3, rssURLSel,
						rssTableSel, rssItemSel, rssRowSel, rssUserSel,
						rssPassSel, statusImages, true, this.width, this.height,this.id, statusError);
			} else {
				vs = (String) Utils.get_ItemStatus_to_Object(hsStatusRefDeSel,
						hsStatusDeSelKeyString, hsStatusDeSelKeynum1,
						hsStatusDeSelKeynum2, 3,
						rssURLDeSel, rssTableDeSel, rssItemDeSel, rssRowDeSel,
						rssUserDeSel, rssPassDeSel, statusImages, true,
						this.width, this.height,this.id, statusError);
			}

			// Apply the configured modifier to numeric values
			if (vs != null && Utils.isNumeric(vs)) {
				// "None", the default "" and any unrecognized type leave the value unchanged.
				// Multiply: "2.5" × 4 gives "10.0". Divide strips a trailing ".0": "10" ÷ 5 gives
				// "2", and "10" ÷ 4 gives "2.5". Null or non-numeric values skip the modifier.
				double d = Double.parseDouble(vs);
				if (!ValueStatusModifierType.equals("None")) {
					if (ValueStatusModifierType.equals("Multiply")) {
						vs = String.valueOf(d * ValueStatusModifierNumber);
					} else if (ValueStatusModifierType.equals("Divide")) {
						d = d / ValueStatusModifierNumber;
						vs = String.valueOf(d).replaceAll("\\.0$", "");
					}
				}
			}

			if (button != null) {
				assoc.bcolor = bcolor;
				assoc.fcolor = fcolor;
				assoc.txt = vs;
				// Only the association's colors are applied here; its text result is not copied
				// back into vs.
				checkStatusColorAssociation(assoc);

				if (!this.hasBackgroundImage)
					button.setBackgroundColor(assoc.bcolor);
				button.setTextColor(assoc.fcolor);
				// A null vs is shown as empty text, since TextView treats null as "".
				button.setText(vs);
			}

			this.text = vs;
			break;
		}
		default:
			break;
		}

		// Stamped after every completed Draw, including draws where no status mode applied.
		this.lastUpdateMillis = System.currentTimeMillis();
		// Null here means the button was never built, or was dropped for a URL, so the webview is
		// returned and may itself be null.
		if (button == null){
			return webview;
		}else{
		return button;
		}
	}
}
