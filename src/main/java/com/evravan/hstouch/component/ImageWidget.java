/*
 * Shows one image element in an ImageView positioned inside a RelativeLayout, using status and
 * action fields from BaseWidget. setProperty loads configuration from name/value text. After that,
 * Draw builds and places the view on its first call and, on every call, picks the image for the
 * selected or normal state. Touch and key listeners call Draw and HandleAction to show the pressed
 * state and run the element's action. The normal state shows a bitmap or GIF found in imageBitmap
 * or pl_imageBitmap when its flag is set; otherwise Draw starts an UpdateElementInBackground task
 * aimed at this widget. A video element re-runs Draw on a Handler loop while in view.
 */
package com.evravan.hstouch.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.evravan.hstouch.Registry;
import com.evravan.utils.UpdateElementInBackground;
import com.evravan.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;

public class ImageWidget extends BaseWidget
{
    public static final String ZORDER                              = "ZOrder";
    public static final String LEFT                                = "Left";
    public static final String TOP                                 = "Top";
    public static final String WIDTH                               = "Width";
    public static final String HEIGHT                              = "Height";
    public static final String BACKCOLOR                           = "BackColor";
    public static final String BACKCOLOR_SEL                       = "BackColorSelected";
    public static final String BACKGROUND_IMG_LAYOUT               = "BackgroundImageLayout";
    public static final String NO_PRESS                            = "NoPress";
    public static final String IS_VIDEO                            = "_IsVideo";
    public static final String IS_VIDEO_REFRESH_RATE               = "_IsVideoRefreshRate";
    public static final String DRAW_ON_BACKGROUND                  = "_DrawOnBackground";
    public static final String VISIBLE                             = "_Visible";
    public static final String ALPHA_VALUE                         = "AlphaValue";
    public static final String MEMBER_OF_GROUP_NAME                = "MemberOfGroupName";
    public static final String IMAGE_FILE_URL                      = "ImageFileURL";
    public static final String IMAGE_FILE                          = "ImageFile";
    public static final String IMAGE_FILE_SEL_URL                  = "ImageFileSelectedURL";
    public static final String IMAGE_FILE_SEL                      = "ImageFileSelected";
    public static final String IMG_FORMAT_SEL                      = "ImageFormatSelected";
    public static final String RSS_URL_SEL                         = "RSSURLSel";
    public static final String RSS_TABLE_SEL                       = "RSSTableSel";
    public static final String RSS_ITEM_SEL                        = "RSSItemSel";
    public static final String RSS_ROW_SEL                         = "RSSRowSel";
    public static final String RSS_URL_DESEL                       = "RSSURLDeSel";
    public static final String RSS_TABLE_DESEL                     = "RSSTableDeSel";
    public static final String RSS_ITEM_DESEL                      = "RSSItemDeSel";
    public static final String RSS_ROW_DESEL                       = "RSSRowDeSel";

    public int width;
    public int height;
    public int backColor;
    public int backColorSelected;
    public int backgroundImageLayout;
    public String zOrder = "Back";
    public int left;
    public int top;
    public boolean noPress;
    public String memberOfGroupName = "";
    public String imageFileURL = "";
    public String imageFile = "";
    public String imageFileSelectedURL = "";
    public String imageFileSelected = "";
    /**
     * The video loop multiplies this by 100 to get its delay in milliseconds, so 1.0 means a
     * redraw every 100 ms.
     */
    public double isVideoRefreshRate;
    public ImageView iv;
    public Timer tmr;
    private Handler handler;

    public String imageFormatSelected = "Normal";
    public boolean isVideo = false;
    public boolean drawOnBackground = false;
    public boolean isVisible = true;
    public int AlphaValue = 255;

    /**
     * Incremented on each in-view tick of the video refresh loop in Draw.
     */
    public int framesCounter = 0;

    /**
     * While true, the video loop skips its redraw for that tick but keeps rescheduling itself.
     */
    public boolean fetchingImage = false;
    /**
     * Draw uses imageBitmap or pl_imageBitmap only when the matching flag is true, then clears the
     * flag. Each prepared image is therefore applied once, and the next normal-state Draw starts a
     * new update task.
     */
    public boolean haveImageBitmap = false;
    public boolean haveplImageBitmap = false;
    public Bitmap imageBitmap = null;
    public GifDrawable pl_imageBitmap = null;

    /**
     * Sets the properties the object needs from the given value.
     *
     * @return boolean
     * @param name String
     * @param value String
     */
    public boolean setProperty(String name, String value)
    {
        // The base class sees every pair first; its result is ignored, so the return value
        // reflects only the parsing done here.
        super.setProperty(name, value);

        try
        {
            // In this else-if chain the first matching key wins. Names matching none leave this
            // class's fields alone and still return true, while a parse failure returns false.
            if(name.equals(LEFT))
                left = Integer.parseInt(value);
            else if(name.equals(TOP))
                top = Integer.parseInt(value);
            else if(name.equals(WIDTH))
                width = Integer.parseInt(value);
            else if(name.equals(HEIGHT))
                height = Integer.parseInt(value);
            else if(name.equals(ZORDER))
                zOrder = value;
            else if(name.equals(MEMBER_OF_GROUP_NAME))
                memberOfGroupName = value;
            else if(name.equals(IMAGE_FILE_URL))
                imageFileURL = value;
            else if(name.equals(IMAGE_FILE))
                imageFile = value;
            else if(name.equals(IMAGE_FILE_SEL_URL))
                imageFileSelectedURL = value;
            else if(name.equals(IMAGE_FILE_SEL))
                imageFileSelected = value;
            else if(name.equals(BACKGROUND_IMG_LAYOUT))
                backgroundImageLayout = Integer.parseInt(value);
            else if(name.equals(BACKCOLOR))
                backColor = Integer.parseInt(value);
            else if(name.equals(BACKCOLOR_SEL))
                backColorSelected = Integer.parseInt(value);
            else if(name.equals(NO_PRESS))
                noPress = Boolean.parseBoolean(value);
            else if(name.equals(IMG_FORMAT_SEL))
                imageFormatSelected = value;
            else if(name.equals(IS_VIDEO))
                isVideo = Boolean.parseBoolean(value);
            else if(name.equals(DRAW_ON_BACKGROUND))
                drawOnBackground = Boolean.parseBoolean(value);
            else if(name.equals(IS_VIDEO_REFRESH_RATE))
                isVideoRefreshRate = Double.parseDouble(value);
            else if(name.equals(VISIBLE))
                isVisible = Boolean.parseBoolean(value);
            else if(name.equals(ALPHA_VALUE))
                AlphaValue = Integer.parseInt(value);
            else if(name.equals(RSS_URL_SEL))
                rssURLSel = value;
            else if(name.equals(RSS_TABLE_SEL))
                rssTableSel = value;
            else if(name.equals(RSS_ITEM_SEL))
                rssItemSel = value;
            else if(name.equals(RSS_ROW_SEL))
                rssRowSel = Integer.parseInt(value);
            else if(name.equals(RSS_URL_DESEL))
                rssURLDeSel = value;
            else if(name.equals(RSS_TABLE_DESEL))
                rssTableDeSel = value;
            else if(name.equals(RSS_ITEM_DESEL))
                rssItemDeSel = value;
            else if(name.equals(RSS_ROW_DESEL))
                rssRowDeSel = Integer.parseInt(value);
        }
        catch(Exception E)
        {
            E.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Draws the object.
     *
     * @param a Activity
     * @param selected boolean
     * @return View
     */
    public View Draw(boolean selected, final Activity a)
    {
        //First time this has been drawn, so create new object with listeners attached as well
        if(iv == null)
        {
            // Position and size go through Utils.fixSizeW/fixSizeH only once; the inherited scaled
            // flag keeps them from being converted a second time.
            if(!scaled)
            {
                top = Utils.fixSizeH(top);
                left = Utils.fixSizeW(left);
                width = Utils.fixSizeW(width);
                height = Utils.fixSizeH(height);

                scaled = true;
            }

            OnTouchListener otl = new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    try
                    {
                        // Press draws the selected image and runs the press action. Release
                        // restores the normal image and runs the release action. A cancelled
                        // gesture only restores the image, so no release action fires.
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            Draw(true, a);

                            HandleAction(true, false, a);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            Draw(false, a);

                            HandleAction(false, false, a);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_CANCEL)
                        {
                            Draw(false, a);
                        }
                    }
                    catch(Exception E)
                    {
                        Log.d("HSTOUCH", "Image Widget OnTouch " + E.getMessage());
                    }

                    // Returning true consumes every touch, which is what keeps the later ACTION_UP
                    // and ACTION_CANCEL events coming to this listener.
                    return true;
                }
            };

            iv = new ImageView(a);
            iv.setOnKeyListener(new OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter, D-pad center or gamepad A act only on key release, doing the same
                    // redraw and release action as a lifted finger; no selected state is drawn.
                    // Other keys return false so other handlers can take them.
                    if((event.getAction() == KeyEvent.ACTION_UP) &&
                       ((KeyEvent.KEYCODE_ENTER == keyCode) || (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) || (KeyEvent.KEYCODE_BUTTON_A == keyCode)))
                    {
                        Draw(false, a);

                        HandleAction(false, false, a);

                        return true;
                    }

                    return false;
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // For a group member, the group widget's left and top from Registry are added, so Left
            // and Top are relative to the group: left 10 in a group at left 100 gives a margin of
            // 110. With no group name they are used as they are.
            params.setMargins(left + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).left),
                              top + (memberOfGroupName.equals("") ? 0 : Registry.getGroupWidget(memberOfGroupName).top),
                              0,
                              0);
            iv.setLayoutParams(params);
            // Images start centered at their natural size; the "Stretched" format switches to
            // FIT_XY when an image is set.
            iv.setScaleType(ScaleType.CENTER);
            // With NoPress the view gets no touch listener, but the key listener above stays
            // attached.
            if(!noPress)
                iv.setOnTouchListener(otl);
        }

        if(isVisible)
        {
            iv.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the view's space in the layout.
            iv.setVisibility(View.INVISIBLE);
        }

        // Alpha runs from 0, transparent, to 255, opaque, which is the default.
        iv.setAlpha(AlphaValue);

        // A one-element array lets the status lookup below write a value back to this method.
        final int[] HasCameraError = new int[1];

        //Currently selected, so draw selected state
        if(selected)
        {
            iv.setBackgroundColor(backColorSelected);
            // Status type 2 takes the selected image from the item-status lookup, using the
            // selected-side status and RSS fields. A null result leaves the view showing its
            // current image.
            if(hsStatusTypeSel == 2)
            {
                Bitmap imgBitmap = (Bitmap)Utils.get_ItemStatus_to_Object(hsStatusRefSel,
                                                                          hsStatusSelKeyString, 
                                                                          hsStatusSelKeynum1,
                                                                          hsStatusSelKeynum2,
                                                                          2,
                                                                          rssURLSel,
                                                                          rssTableSel,
                                                                          rssItemSel,
                                                                          rssRowSel,
                                                                          rssUserSel,
                                                                          rssPassSel,
                                                                          statusImages,
                                                                          true,
                                                                          width,
                                                                          height,
                                                                          id,
                                                                          HasCameraError);

                if(imgBitmap != null)
                {
                    iv.setImageBitmap(null);

                    if(imageFormatSelected.equals("Stretched"))
                        iv.setScaleType(ScaleType.FIT_XY);

                    iv.setImageBitmap(imgBitmap);
                }
            }
            else
            {
                // Without status type 2, a local selected file takes precedence over a selected
                // URL, whose text first passes through Utils.replacementVars. With neither, only
                // the selected background color shows.
                if(!imageFileSelected.equals(""))
                {
                    iv.setImageBitmap(null);

                    if(imageFormatSelected.equals("Stretched"))
                        iv.setScaleType(ScaleType.FIT_XY);

                    iv.setImageBitmap(Utils.getBitmap(imageFileSelected, 0, 0));
                }
                else if(!imageFileSelectedURL.equals(""))
                {
                    Bitmap b = Utils.get_ItemStatus_Image_for_UI(Utils.replacementVars(imageFileSelectedURL), "", width, height, true, true);

                    iv.setImageBitmap(null);

                    if(imageFormatSelected.equals("Stretched"))
                        iv.setScaleType(ScaleType.FIT_XY);

                    iv.setImageBitmap(b);
                }
                else
                {
                    iv.setImageBitmap(null);
                }
            }
        }
        //Not currently selected, so draw default state/status
        else
        {
            iv.setBackgroundColor(backColor);
            // Both normal-state branches try a prepared bitmap first, then a prepared GIF, and
            // otherwise start a background update; they differ only in how a prepared bitmap is
            // applied.
            if(hsStatusTypeDeSel != 2)
            {
                if(haveImageBitmap)
                {
                    Bitmap bmpObject = imageBitmap;
                    haveImageBitmap = false;

                    // With a local file configured, the prepared bitmap is applied even if null.
                    // With only a URL, a null bitmap keeps the current image. With neither, the
                    // image is cleared.
                    if(!imageFile.equals(""))
                    {
                        iv.setImageBitmap(null);

                        if(imageFormatSelected.equals("Stretched"))
                            iv.setScaleType(ScaleType.FIT_XY);

                        iv.setImageBitmap(bmpObject);

                        imageBitmap = null;
                    }
                    else if(!imageFileURL.equals(""))
                    {
                        if(bmpObject != null)
                        {
                            if(imageFormatSelected.equals("Stretched"))
                                iv.setScaleType(ScaleType.FIT_XY);

                            iv.setImageBitmap(bmpObject);

                            imageBitmap = null;
                        }
                    }
                    else
                    {
                        // Detaching the callback stops the background drawable from calling back
                        // into this view.
                        Drawable d = iv.getBackground();

                        if(d != null)
                            d.setCallback(null);

                        iv.setImageBitmap(null);

                        imageBitmap = null;
                    }
                }
                else if(haveplImageBitmap)
                {
                    if(imageFormatSelected.equals("Stretched"))
                        iv.setScaleType(ScaleType.FIT_XY);

                    // pl_imageBitmap keeps its reference to the GIF; only the flag is reset.
                    iv.setImageDrawable(pl_imageBitmap);

                    haveplImageBitmap = false;
                }
                else
                {
                    // With nothing prepared, the view keeps its current image, and each such Draw
                    // starts another task targeting this widget.
                    final UpdateElementInBackground updateTask = new UpdateElementInBackground();

                    updateTask.w = this;

                    updateTask.execute("");
                }
            }
            else
            {
                // With status type 2, any non-null prepared bitmap is applied whatever the file or
                // URL settings, and imageBitmap keeps holding it.
                if(haveImageBitmap)
                {
                    Bitmap bmpObject = imageBitmap;
                    haveImageBitmap = false;

                    if(bmpObject != null)
                    {
                        iv.setImageBitmap(null);

                        if(imageFormatSelected.equals("Stretched"))
                            iv.setScaleType(ScaleType.FIT_XY);

                        iv.setImageBitmap(bmpObject);
                    }
                }
                else if(haveplImageBitmap)
                {
                    if(imageFormatSelected.equals("Stretched"))
                        iv.setScaleType(ScaleType.FIT_XY);

                    iv.setImageDrawable(pl_imageBitmap);

                    haveplImageBitmap = false;
                }
                else
                {
                    final UpdateElementInBackground updateTask = new UpdateElementInBackground();

                    updateTask.w = this;

                    updateTask.execute("");
                }
            }
        }

        // The loop is started only while handler is null. The field stays set while the loop runs
        // and is cleared when it stops, letting a later Draw restart it. The no-argument Handler
        // binds to the thread calling Draw.
        if(isVideo && (handler == null))
        {
            handler = new Handler();

            Runnable refresh = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(iv != null)
                        {
                            // The loop lives only while the widget is in view; otherwise the
                            // pending callback is removed and handler cleared.
                            if(Utils.isWidgetInView(id))
                            {
                                if(framesCounter > 0) // The first tick skips redrawing, since the image was just drawn
                                {
                                    // A null activity works here because iv already exists, so
                                    // Draw skips the branch that builds the view from the
                                    // activity.
                                    if(!fetchingImage)
                                        Draw(false, null);
                                }

                                framesCounter++;

                                // The cast truncates: 0.5 gives 50 ms, 2 gives 200 ms, and 0 or
                                // anything below 0.01 gives 0, which falls back to 50 ms.
                                int RefreshRate = (int)(isVideoRefreshRate * 100);

                                if(RefreshRate == 0)
                                    RefreshRate = 50;

                                handler.postDelayed(this, RefreshRate);
                            }
                            else
                            {
                                handler.removeCallbacks(this);
                                handler = null;
                            }
                        }
                    }
                    catch(Exception E)
                    {
                        // Nothing reposts after an exception, so the loop ends; clearing handler
                        // lets the next Draw start a fresh one.
                        handler = null;
                    }
                }
            };

            refresh.run();
        }

        // Every call after the first returns the same ImageView instance.
        return iv;
    }

    /**
     * Redraws the normal state on the Timer's background thread while the widget is in view;
     * otherwise it cancels and clears tmr. Errors are only logged.
     */
    class UpdateTimeTask extends TimerTask
    {
        public void run()
        {
            try
            {
                if(Utils.isWidgetInView(id))
                {
                    Draw(false, null);
                }
                else
                {
                    tmr.cancel();
                    tmr = null;
                }
            }
            catch(Exception E)
            {
                Log.d("HSTOUCH", "Video update: " + E.getMessage());
            }
        }
    }
}
