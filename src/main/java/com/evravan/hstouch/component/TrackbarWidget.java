/*
 * Renders a touch slider that shows and sets a numeric value, either a device level or a music
 * volume or player position. Properties arrive as name/value strings through setProperty before
 * the first Draw. The first Draw scales the geometry, builds the layout, the background and the
 * thumb view, and attaches the touch listener. Each later Draw re-applies visibility, pulls the
 * current status value and moves the thumb with setThumb. Touches turn a coordinate into value,
 * and TrackbarValueChange sends it out. All of these share value, minimum, maximum, rl and vThumb.
 */
package com.evravan.hstouch.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evravan.hstouch.Registry;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;

public class TrackbarWidget extends BaseWidget {
	
	/**
	 * Property names matched exactly against the name passed to setProperty; a name that matches
	 * none of them is accepted and ignored.
	 */
	public static final String MEMBER_OF_GROUP_NAME = "MemberOfGroupName";

	public static final String LEFT = "Left";
	public static final String TOP = "Top";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String ZORDER = "ZOrder";
	public static final String ORIENTATION = "_Orientation";
	public static final String SMALL_CHANGE = "_SmallChange";
	public static final String TICK_FREQ = "_TickFrequency";
	public static final String TICK_STYLE = "_TickStyle";
	public static final String TRACK_REALTIME = "_TrackRealtime";
	public static final String MAXIMUM = "Maximum";
	public static final String MINIMUM = "Minimum";
	public static final String FORECOLOR = "ForeColor";
	public static final String BACKCOLOR = "BackColor";
	public static final String POINTER_IMG_FILE = "PointerImageFile";
	public static final String BACK_IMG_FILE = "BackImageFile";
	public static final String IMG_FILE = "ImageFile";
	public static final String INVERT_MIN_MAX = "_InvertMinMax";
	public static final String UP_LIMIT = "_UpLimit";
	public static final String DOWN_LIMIT = "_DnLimit";
	public static final String INITIAL_VALUE = "_InitialValue";

	/**
	 * Position and size start in layout units and are scaled in place, once, on the first Draw.
	 */
	public int left;
	public int top;
	public int width;
	public int height;
	public int minimum;
	public int maximum;
	public int backColor;
	public int foreColor;
	public int upLimit;
	public int downLimit;
	public int initialValue;
	public int smallChange;
	public int tickFrequency;
	public RelativeLayout rl;
	/**
	 * Size of the thumb bitmap after any scaling; setThumb subtracts it from the track length to
	 * get the travel range.
	 */
	private int thumbWidth;
	private int thumbHeight;
	/**
	 * Set from initialValue when the layout is built, then from touches or status; setValue stores
	 * it without clamping.
	 */
	public int value = 0;
	public boolean visible = true;
	public String zOrder = "Back";
	public boolean invertMinMax;
	public boolean trackRealTime;
	public String memberOfGroupName = "";
	public String orientation = "";
	public String tickStyle = "";
	public String pointerImageFile = "";
	public String backImageFile = "";
	public String imageFile = "";

	/**
	 * Stays null when the pointer image cannot be loaded, and then touches are ignored and
	 * setThumb does nothing.
	 */
	private View vThumb = null;

	@Override
	public boolean setProperty(String property, String propValue) {

		// The base class sees every property first; its result does not affect the value returned
		// here.
		super.setProperty(property, propValue);

		// A numeric value that fails to parse is caught, the field keeps its previous value, and
		// false is returned.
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
			} else if (property.equals(ORIENTATION)) {
				orientation = propValue;
			} else if (property.equals(SMALL_CHANGE)) {
				smallChange = Integer.parseInt(propValue);
			} else if (property.equals(TICK_FREQ)) {
				tickFrequency = Integer.parseInt(propValue);
			} else if (property.equals(TICK_STYLE)) {
				tickStyle = propValue;
			} else if (property.equals(TRACK_REALTIME)) {
				trackRealTime = Boolean.parseBoolean(propValue);
			} else if (property.equals(MAXIMUM)) {
				maximum = Integer.parseInt(propValue);
			} else if (property.equals(MINIMUM)) {
				minimum = Integer.parseInt(propValue);
			} else if (property.equals(FORECOLOR)) {
				foreColor = Integer.parseInt(propValue);
			} else if (property.equals(BACKCOLOR)) {
				backColor = Integer.parseInt(propValue);
			} else if (property.equals(POINTER_IMG_FILE)) {
				pointerImageFile = propValue;
			} else if (property.equals(INVERT_MIN_MAX)) {
				invertMinMax = Boolean.parseBoolean(propValue);
			} else if (property.equals(UP_LIMIT)) {
				upLimit = Integer.parseInt(propValue);
			} else if (property.equals(DOWN_LIMIT)) {
				downLimit = Integer.parseInt(propValue);
			} else if (property.equals(INITIAL_VALUE)) {
				initialValue = Integer.parseInt(propValue);
			} else if (property.equals(IMG_FILE)) {
				imageFile = propValue;
			} else if (property.equals(BACK_IMG_FILE)) {
				backImageFile = propValue;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Draw on an already built layout may replace this value again when the widget pulls status
	 * type 3.
	 */
	public void setValue(int value, Activity ctx) {
		this.value = value;
		Draw(false, ctx);
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Chooses the target from hsStatusRefDeSel: a positive number is a device key, -220 sends
	 * music command 16 for volume and -225 sends command 18 for position. Any other reference
	 * sends nothing but still runs HandleAction and the redraw.
	 */
	private void TrackbarValueChange(Activity ctx) {

		// Changed by user so send request

		try {
			if (hsStatusRefDeSel > 0) {

				// Devices are keyed by "K" plus the reference, so reference 12 looks up "K12".
				DeviceInfo d = Registry.devMap.get("K" + String.valueOf(hsStatusRefDeSel));

				if (d != null) {
					// Updating the cached value first means the redraw below finds no difference
					// from the device and keeps the user's value.
					d.Value = value;
					if (d.can_dim) {
						// dimming light so use CAPI call
						Utils.CAPIHandleStatus(hsStatusRefDeSel, "dimab", value);
					} else {
						Utils.SetDeviceValue(hsStatusRefDeSel, value);
					}
				}

			} else if (hsStatusRefDeSel == -220) {

				// music volume
				MusicInfo mi = Utils.getMusicInfo(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);

				if (mi != null) {
					mi.b01_Volume = value;
					Utils.MusicCommand(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, 16, String.valueOf(value));
				}

			} else if (hsStatusRefDeSel == -225) {

				// music player position
				MusicInfo mi = Utils.getMusicInfo(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);

				if (mi != null) {
					mi.b02_PlayerPosition = value;
					Utils.MusicCommand(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, 18, String.valueOf(value));
				}

			}

			HandleAction(true, true, ctx);
			Draw(false, ctx);
		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error sending trackbar value: " + ex.getMessage());
		}

	}

	/**
	 * Builds the views only while rl is null, then on every call syncs visibility, status and the
	 * thumb position, and returns the layout.
	 */
	@Override
	public View Draw(boolean changeLabel, final Activity ctx) {

		if (rl == null) {

			// scale widget to device resolution
			if (!scaled) {
				// The scaled flag keeps a second build from scaling the sizes again.
				top = Utils.fixSizeH(top);
				left = Utils.fixSizeW(left);
				width = Utils.fixSizeW(width);
				height = Utils.fixSizeH(height);
				scaled = true;
			}

			// The range comes from the device controls with ControlUse 3, taking their smallest
			// and largest ControlValue. For values 0, 50 and 100 this gives 0 to 100. Because
			// largestValue starts at 1, a device whose only value is 0 gets maximum 1.
			if (hsStatusRefDeSel > 0) {

				// constrain min and max values to CAPI data so scale is correct
				DeviceInfo d = Registry.devMap.get("K" + String.valueOf(hsStatusRefDeSel));
				if (d != null) {
					boolean gotRange = false;
					int largestValue = 1;
					int smallestValue = 9999999;
					for (CAPIControl ctrl : d.Control) {
						if (ctrl.ControlUse == 3) {
							int currValue = Integer.parseInt(ctrl.ControlValue);
							if (currValue > largestValue) {
								largestValue = currValue;
							}
							if (currValue < smallestValue) {
								smallestValue = currValue;
							}
							gotRange = true;
						}
					}
					if (gotRange) {
						minimum = smallestValue;
						maximum = largestValue;
					}
				}
			}

			try {

				// touch listener to monitor movement of the thumb
				View.OnTouchListener oTouch = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// A disabled widget still consumes the touch but leaves the value
						// unchanged.
						if(Enabled == false) {
							return true;
						}

						// Actions other than down, up and move are not handled, so the event can
						// go elsewhere.
						if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_MOVE) {
							return false;
						}

						if (vThumb == null) {
							return true;
						}

						// set thumb position
						if (orientation.equals("Horizontal")) {
							// For example, with a layout 300 wide and a thumb 20 wide, maxPos is
							// 280. At minimum 0, maximum 100 and x 150, the value is 100 *
							// (140/280) = 50. At -50 to 50 it is 100 * 0.5 - 50 = 0.
							float x = event.getX();

							int maxPos = rl.getWidth() - vThumb.getWidth();
							if (minimum < 0) {
								value = (int) ((maximum + Math.abs(minimum)) * ((x - (vThumb.getWidth() / 2)) / maxPos));
								value += minimum;
							} else {
								value = (int) (maximum * ((x - (vThumb.getWidth() / 2)) / maxPos));
							}

							if (value > maximum) {
								value = maximum;
							}
							if (value < minimum) {
								value = minimum;
							}

						} else {
							// The vertical axis is flipped so the top is the maximum. With height
							// 300, thumb 20, range 0 to 100 and y 10, the raw value is 0 and
							// becomes 100.
							float y = event.getY();

							int maxPos = rl.getHeight() - vThumb.getHeight();

							if (minimum < 0) {

								value = (int) ((maximum + Math.abs(minimum)) * ((y - (vThumb.getHeight() / 2)) / maxPos));
								value = (maximum + Math.abs(minimum)) - value;
								value = value + minimum;

							} else {

								value = (int) (maximum * ((y - (vThumb.getHeight() / 2)) / maxPos));
								value = maximum - value;

							}
							
							if (value > maximum) {
								value = maximum;
							}
							if (value < minimum) {
								value = minimum;
							}

						}

						// Mirrors the value across the range, so in 0 to 100 a value of 30 becomes
						// 70.
						if (invertMinMax) {
							value = maximum + minimum - value;
						}

						// A press only computes value; nothing is sent and the thumb does not move
						// until a move or a release.
						if (event.getAction() != MotionEvent.ACTION_DOWN) {

							if (event.getAction() == MotionEvent.ACTION_UP) {
								TrackbarValueChange(ctx);
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								// Without real-time tracking, moving runs HandleAction and moves
								// the thumb locally, and the device is only told on release.
								if (trackRealTime) {
									TrackbarValueChange(ctx);
								} else {
									HandleAction(true,true,ctx);
									setThumb();
								}
							} else {
								setThumb();
							}

						}

						return true;
					}
				};

				// The initial value applies only when the layout is built; status may replace it
				// further down in the same call.
				value = initialValue;

				// draw trackbar
				rl = new RelativeLayout(ctx);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				// Members of a group are offset by the group widget's left and top, so their own
				// coordinates are relative to the group.
				lp.setMargins(left + (this.memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(this.memberOfGroupName).left),
						top + (this.memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(this.memberOfGroupName).top), 0, 0);
				rl.setLayoutParams(lp);

				// background image
				try {
					// An unreadable background file is ignored, so the bar is drawn without that
					// image.
					Drawable dw = Drawable.createFromPath(FileUtils.getActualPath(backImageFile));
					rl.setBackgroundDrawable(dw);
				} catch (Exception ex) {

				}

				rl.setOnTouchListener(oTouch);

				Bitmap b = null;
				
				// thumb image
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Turning off density scaling gives the file's pixel size, so the sizing below
					// is the only resize.
					opts.inScaled = false;
					opts.inPurgeable = true;
					b = BitmapFactory.decodeFile(FileUtils.getActualPath(pointerImageFile), opts);
				} catch (Exception e) {

				}

				if (b != null) {

					if (orientation.equals("Horizontal")) {

						// A thumb smaller than the bar's thickness is scaled up to fill it and
						// keeps its aspect ratio. A 10x20 bitmap in a bar 40 high becomes 20x40.
						// Larger bitmaps keep their own size.
						if (b.getHeight() < height) {
							float multi = (float) height / (float) b.getHeight();
							thumbWidth = (int) (b.getWidth() * multi);
							thumbHeight = height;
							Bitmap b2 = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, true);
							// The unscaled bitmap is freed once the scaled copy exists.
							b.recycle();
							b = b2;
						} else {
							thumbWidth = b.getWidth();
							thumbHeight = b.getHeight();
						}

					} else {

						if (b.getWidth() < width) {
							float multi = (float) width / (float) b.getWidth();
							thumbHeight = (int) (b.getHeight() * multi);
							thumbWidth = width;
							Bitmap b2 = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, true);
							b.recycle();
							b = b2;
						} else {
							thumbWidth = b.getWidth();
							thumbHeight = b.getHeight();
						}

					}

					vThumb = new View(ctx);
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(b.getWidth(), b.getHeight());
					lp2.setMargins(0, 0, 0, 0);
					vThumb.setLayoutParams(lp2);
					vThumb.setBackgroundDrawable(new BitmapDrawable(b));
					rl.addView(vThumb);

				}

			} catch (Exception ex) {
				Log.d("HSTOUCH", "Error in DrawTrackBar: " + ex.getMessage());
			}

		}

		try {
			
			// Visibility is applied on every call, so changing visible takes effect on the next
			// Draw.
			if (visible) {
				if (rl != null)
					rl.setVisibility(View.VISIBLE);
			} else {
				if (rl != null)
					rl.setVisibility(View.INVISIBLE);
			}
			
			// Passed as an out parameter to the status lookups; its contents are not read here.
			int[] statusError = new int[1];
			
			// Only status type 3 pulls a value. HandleAction runs only when the device value
			// differs from value, so repeated Draws do not keep firing it.
			if (hsStatusTypeDeSel == 3) {
				
				// get change if appropriate
				if (hsStatusRefDeSel > 0) {

					DeviceInfo d = Registry.devMap.get("K" + String.valueOf(hsStatusRefDeSel));
					if (d != null && value != (int) d.Value) {
						value = (int) (d.Value);
						HandleAction(true,true,ctx);
					}
				} else {
					
					// for the player position the maximum is taken from the track duration
					if(hsStatusRefDeSel == -225) {
						String str = (String) Utils.get_ItemStatus_to_Object(-230, hsStatusDeSelKeyString, hsStatusDeSelKeynum1, hsStatusDeSelKeynum2, 3,
								rssURLDeSel, rssTableDeSel, rssItemDeSel,
								rssRowDeSel, rssUserDeSel, rssPassDeSel, statusImages, true, width, height, id, statusError);
						// A result that does not parse jumps to the catch below and skips setThumb
						// for this call.
						maximum = Integer.parseInt(str);
					}
					String str = (String) Utils.get_ItemStatus_to_Object(hsStatusRefDeSel, hsStatusDeSelKeyString, hsStatusDeSelKeynum1, hsStatusDeSelKeynum2, 3,
							rssURLDeSel, rssTableDeSel, rssItemDeSel,
							rssRowDeSel, rssUserDeSel, rssPassDeSel, statusImages, true, width, height, id, statusError);
					
					value = Integer.parseInt(str);
					
				}
				
			}

			// Runs even when no status was pulled, so setValue and touch changes also move the
			// thumb.
			setThumb();

		} catch (Exception ex) {
			Log.d("HSTOUCH", "Error in TrackbarWidget: " + ex.getMessage());
		}

		return rl;

	}

	/**
	 * Turns value into the thumb's margin along the track, the reverse of the touch mapping, using
	 * the scaled width and height. Exceptions are swallowed and leave the thumb where it was.
	 */
	private void setThumb() {

		try {

			if(vThumb == null) {
				return;
			}

			RelativeLayout.LayoutParams lp = null;

			if (orientation.equals("Horizontal")) {

				// working out where to put the thumb
				int newValue = value;

				if (invertMinMax) {
					newValue = maximum + minimum - newValue;
				}

				// For example, width 300 with thumb 20 gives 280. Value 50 in 0 to 100 then puts
				// the thumb 140 pixels from the left.
				int maxPos = width - thumbWidth;

				if (minimum < 0) {
					newValue += Math.abs(minimum);
					newValue = (int) (((float) newValue / ((float) maximum + (float) Math.abs(minimum))) * maxPos);
				} else {
					// When minimum is not negative, a value of zero or less pins the thumb to the
					// start.
					if (newValue > 0) {
						newValue = (int) (((float) newValue / (float) maximum) * maxPos);
					} else {
						newValue = 0;
					}
				}

				// thumb on relative layout
				lp = (RelativeLayout.LayoutParams) vThumb.getLayoutParams();
				lp.setMargins(newValue, 0, 0, 0);

			} else {

				int newValue = value;

				// working out where to put the thumb
				// This will do vertical
				if (value > maximum) {
					value = maximum;
				}
				int maxPos = height - thumbHeight;

				if (minimum < 0) {

					// The margin is the distance down from the top. In -50 to 50, value 0 gives 50
					// of 100, so the thumb sits at half of maxPos.
					newValue = (maximum + Math.abs(minimum)) - (value + Math.abs(minimum));
					if (invertMinMax) {
						newValue = (maximum + Math.abs(minimum)) - newValue;
					}
					newValue = (int) (((float) newValue / ((float) maximum + (float) Math.abs(minimum))) * maxPos);

				} else {

					// For example, in 0 to 100 with maxPos 280, value 75 gives 25, so the thumb
					// sits 70 pixels from the top.
					newValue = maximum - value;
					if (invertMinMax) {
						newValue = maximum - minimum - newValue;
					}

					if (newValue > 0) {
						newValue = (int) (((float) newValue / (float) maximum) * maxPos);
					} else {
						newValue = 0;
					}

				}

				// thumb on relative layout
				lp = (RelativeLayout.LayoutParams) vThumb.getLayoutParams();
				lp.setMargins(0, newValue, 0, 0);

			}

			// Setting the params again makes the view lay itself out at the new margin.
			if (lp != null) {
				vThumb.setLayoutParams(lp);
			}

		} catch (Exception ex) {

		}

	}

}
