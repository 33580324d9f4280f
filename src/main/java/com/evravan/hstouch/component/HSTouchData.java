/*
 * Holds a set of display, connection and timeout settings as public fields, each paired with a
 * string key constant. Callers feed text name/value pairs to setProperty, which finds the field
 * whose key equals the name and stores the value, parsing it to int, float or boolean where the
 * field needs it. The Preferences setting can override font scaling, and an empty zipcode leaves
 * the stored one untouched. Fields keep their initial values until a matching pair arrives.
 */
package com.evravan.hstouch.component;

import com.evravan.hstouch.Preferences;

public class HSTouchData
{
    public static final String MENU_POPUP_LOC     = "MenuPopupLocation";
    public static final String MENU_SEL_SIZE      = "MenuSelectSize";
    public static final String DEFAULT_SKIN       = "DefaultSkin";
    public static final String DEFAULT_WIDTH      = "DefaultWidth";
    public static final String DEFAULT_HEIGHT     = "DefaultHeight";
    public static final String DEFAULT_SCREEN_TYPE= "DefaultScreenType";
    public static final String DEFAULT_BACK_MODE  = "DefaultBackMode";
    public static final String DEFAULT_BACK_COLOR = "DefaultBackColor";
    public static final String DEFAULT_BACK_IMAGE = "DefaultBackImage";
    public static final String DEFAULT_NAME       = "DefaultName";
    public static final String DEFAULT_IP         = "DefaultIPAddress";
    public static final String DEFAULT_USER       = "DefaultUser";
    public static final String DEFAULT_PASS       = "DefaultPass";
    public static final String MAIN_SCREEN_TIMEOUT= "MainScreenTimeout";
    public static final String MAIN_SCREEN_RETURN = "MainScreenReturn";
    public static final String PASSCODE_TIMEOUT   = "PasscodeTimeout";
    public static final String FONT_SCALING       = "FontScaling";
    public static final String ZIPCODE            = "Zipcode";
    public static final String ORIENTATION        = "Orientation";
    public static final String AUTOSCALE          = "AutoScale";
    public String menuPopupLocation = "";
    public String defaultSkin = "";
    public String defaultScreenType = "";
    public String defaultBackMode = "";
    public String defaultBackImage = "";
    public String defaultName = "";
    public String defaultIPAddress = "";
    public String defaultUser = "";
    public String defaultPass = "";
    public int menuSelectSize;
    public int defaultWidth;
    public int defaultHeight;
    public int defaultBackColor;
    /**
     * Initial values apply until setProperty receives the matching key; for example orientation
     * stays "Portrait" when no Orientation pair arrives.
     */
    public int mainScreenTimeout = 1;
    public boolean mainScreenReturn;
    public int passcodeTimeout;
    public float fontScaling = 0;
    public int maxImageWidth;
    public int maxImageHeight;
    public String zipcode = "";
    public String orientation = "Portrait";
    public boolean autoScale = false;
    
    public static final String MAX_IMG_WIDTH = "MaxImageWidth";
    public static final String MAX_IMG_HEIGHT = "MaxImageHeight";
    public static final String GRAPHDATA = "GraphData";
    public String graphData = "";

    /**
     * Sets the given property to the given value.
     *
     * @param name String
     * @param value String
     *
     * @return boolean
     */
    public boolean setProperty(String name, String value)
    {
        // A parse failure, such as "abc" for MenuSelectSize, lands in the catch and returns false
        // with the field unchanged; a null name ends there too. Names matching no key still return
        // true, so true does not mean a field was set.
        try
        {
            // These are separate ifs rather than else-if, so every comparison runs on each call;
            // because all key strings differ, at most one branch assigns.
            if(name.equals(MENU_POPUP_LOC))
                menuPopupLocation = value;
            if(name.equals(MENU_SEL_SIZE))
                menuSelectSize = Integer.parseInt(value);
            if(name.equals(DEFAULT_SKIN))
                defaultSkin = value;
            if(name.equals(DEFAULT_WIDTH))
                defaultWidth = Integer.parseInt(value);
            if(name.equals(DEFAULT_HEIGHT))
                defaultHeight = Integer.parseInt(value);
            if(name.equals(DEFAULT_SCREEN_TYPE))
                defaultScreenType = value;
            if(name.equals(DEFAULT_BACK_MODE))
                defaultBackMode = value;
            if(name.equals(DEFAULT_BACK_COLOR))
                defaultBackColor = Integer.parseInt(value);
            if(name.equals(DEFAULT_BACK_IMAGE))
                defaultBackImage = value;
            if(name.equals(DEFAULT_NAME))
                defaultName = value;
            if(name.equals(DEFAULT_IP))
                defaultIPAddress = value;
            if(name.equals(DEFAULT_USER))
                defaultUser = value;
            if(name.equals(DEFAULT_PASS))
                defaultPass = value;
            if(name.equals(MAIN_SCREEN_TIMEOUT))
                mainScreenTimeout = Integer.parseInt(value);
            // Boolean.parseBoolean never throws: only "true" in any letter case gives true, and
            // anything else, including null, gives false.
            if(name.equals(MAIN_SCREEN_RETURN))
                mainScreenReturn = Boolean.parseBoolean(value);
            if(name.equals(PASSCODE_TIMEOUT))
                passcodeTimeout = Integer.parseInt(value);
            if(name.equals(FONT_SCALING))
            {
                // The value is parsed first, so a malformed number returns false before
                // Preferences is consulted.
                fontScaling = Float.parseFloat(value);

                // A nonzero Preferences font scaling wins over the received value: value "1.5"
                // with a preference of 1.2 ends as 1.2, while a preference of 0 keeps 1.5.
                if(Preferences.getFontScaling() != 0)
                {
                    fontScaling = Preferences.getFontScaling();
                }
            }
            if(name.equals(MAX_IMG_WIDTH))
                maxImageWidth = Integer.parseInt(value);
            if(name.equals(MAX_IMG_HEIGHT))
                maxImageHeight = Integer.parseInt(value);
            if(name.equals(AUTOSCALE))
                autoScale = Boolean.parseBoolean(value);
            if(name.equals(ZIPCODE))
            {
                // An empty value keeps the previous zipcode instead of blanking it; a null value
                // throws here and the method returns false.
                if(!value.equals(""))
                    zipcode = value;
            }
            if(name.equals(ORIENTATION))
            {
                orientation = value;
            }
            if(name.equals(GRAPHDATA))
                graphData = value;
        }
        catch(Exception E)
        {
            // The failure is only printed, so the caller learns of it solely through the false
            // result.
            E.printStackTrace();

            return false;
        }

        return true;
    }
}
