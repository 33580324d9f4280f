package com.evravan.hstouch.component;

import java.util.ArrayList;

/**
 * An action that is attached to either a TouchEvent or TouchControl.
 */

public class TouchAction {

    public static final String ACTION = "Action";
    public static final String ACTION_STRING = "ActString";
    public static final String ACTION_VALUE = "ActValue";
    public static final String ACTION_DOUBLE = "ActDouble";
    public static final String ACTION_CONTROL_ID = "ActControlID";
    public static final String ACTION_DV_EV_REF = "ActDvEvRef";
    public static final String ACTION_CONTROL_TYPE = "ActControl_Type";
    public static final String ACTION_CONTROL_LABEL = "ActControl_Label";
    public static final String ACTION_CONTROL_DATA = "ActControl_Data";
    public static final String ACTION_CONTROL_VALUE = "ActControl_Value";
    public static final String ACTION_SCRIPT_PROC = "ActScriptProc";
    public static final String ACTION_SCRIPT_PARAM_C = "ActScriptParmControls";
    public static final String ACTION_S_KEY = "Act_sKey";
    public static final String ACTION_I1_KEY = "Act_iKey1";
    public static final String ACTION_I2_KEY = "Act_iKey2";
    
    public int action;
    public String actionString;
    public int actionValue;
    public double actionDouble;
    /**
     * The ID is parsed as a double, so "12" becomes 12.0 and "12.5" is accepted. Compare it with
     * that in mind.
     */
    public double actionControlID;
    public int actionDeviceEvRef;
    public int actionControlType;
    public String actionControlLabel;
    public String actionControlData;
    public String actionControlValue;
    public String actionScriptProc;
    /**
     * This list starts empty and is never null. Each "double" pair appends, so parameters keep
     * their arrival order. The list is never cleared here, so setting properties twice on one
     * object piles up the values.
     */
    public ArrayList<Double> actionScriptParamControls = new ArrayList<Double>();
    public String actionsKey;
    public int actioniKey1;
    public int actioniKey2;

    /**
     * This is a boxed Boolean, so it stays null until something assigns it. Unboxing it before
     * then throws.
     */
    public Boolean handled; // Has this action, this frame, been handled? for touch actions

    /**
     * Applies one key/value pair to the matching field. Keys are case-sensitive. An unknown key
     * changes nothing and still returns true. It returns false only when something throws: a null
     * key, or a null or unparsable number such as "abc" or "3000000000" for an int field. The
     * failing field keeps its earlier value. A null value for a string key is stored as null and
     * returns true.
     */
    public boolean setProperty(String key, String value) {
        try {
            if (key.equals(ACTION)) {

                // If parsing fails, the exception skips this assignment and the catch below
                // returns false.
                this.action = Integer.parseInt(value);

            } else if (key.equals(ACTION_STRING)) {

                this.actionString = value;

            } else if (key.equals(ACTION_VALUE)) {

                this.actionValue = Integer.parseInt(value);

            } else if (key.equals(ACTION_DOUBLE)) {

                this.actionDouble = Double.parseDouble(value);

            } else if (key.equals(ACTION_CONTROL_ID)) {

                // Double.parseDouble also accepts forms like "NaN", "1e3" and surrounding spaces.
                this.actionControlID = Double.parseDouble(value);

            } else if (key.equals(ACTION_DV_EV_REF)) {

                this.actionDeviceEvRef = Integer.parseInt(value);

            } else if (key.equals(ACTION_S_KEY)) {

                this.actionsKey = value;

            } else if (key.equals(ACTION_I1_KEY)) {

                this.actioniKey1 = Integer.parseInt(value);

            } else if (key.equals(ACTION_I2_KEY)) {

                this.actioniKey2 = Integer.parseInt(value);

            } else if (key.equals(ACTION_CONTROL_LABEL)) {

                this.actionControlLabel = value;

            } else if (key.equals(ACTION_CONTROL_TYPE)) {

                this.actionControlType = Integer.parseInt(value);

            } else if (key.equals(ACTION_CONTROL_DATA)) {

                this.actionControlData = value;

            } else if (key.equals(ACTION_CONTROL_VALUE)) {

                this.actionControlValue = value;

            } else if (key.equals(ACTION_SCRIPT_PROC)) {
                this.actionScriptProc = value;
            } else if (key.equals("double")) { // each script parameter arrives under the key "double"

                // A bad number here adds nothing to the list, and the method returns false.
                this.actionScriptParamControls.add(Double.parseDouble(value));
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * These are the codes compared with the action field. Related codes are not numbered in
     * sequence; for example Trigger_Event is 57 and Therm_Set_Heat_Setpoint is 147, below Cool's
     * 148. No two codes shown share a value, so check every existing number before adding one.
     */
    public static class Actions {
        // Touch Action Commands:
        public final static int Control_Select = 10;         // Generate a touch control "Select" event
        public final static int Control_Deselect = 20;       // Generate a touch control "Deselect" event
        public final static int Control_Activate = 30;       // Generate a touch control "Activate" event
        public final static int Control_DeActivate = 35;     // Generate a touch control "DeActivate" event
        public final static int Control_ActDeActToggle = 37; // Generate a touch control "Activate" event and a Touch Control
        // "DeActivate" event immediately thereafter
        public final static int Control_TriggerChange = 25;   // Generate a touch control "Trigger Change" event.

        public final static int Control_AdjustLevelUp = 38;   // Generate a touch control "Adjust Level Up" event.
        public final static int Control_AdjustLevelDown = 39; // Generate a touch control "Adjust Level Down" event.

        public final static int Control_Hide = 40;           // Make the control specified in ActControlID invisible
        public final static int Control_UnHide = 50;         // Make the control specified in ActControlID visible
        public final static int Control_Set_Filter = 41;     // Set an HTML Job Filter on the control specified in ActControlID
        public final static int Control_Set_Image_Norm = 42;      // Set a new URL for an image on the control specified in ActControlID
        public final static int Control_Set_URL_Norm = 43;   // Set a URL for the WebView control specified in ActControlID to navigate to
        public final static int Control_Set_RSS_Index = 44;  // Set the index of the first entry to display of the RSS Browser control specified in ActControlID. 0 based.
        public final static int Control_Set_Text = 45;  // Set the text of the Text View control specified in ActControlID
        public final static int Control_Next_RSS_Index = 46;  // Set the next entry of the RSS Browser control specified in ActControlID.
        public final static int Control_Set_Alpha = 47;   // Set the alpha of the control specified in ActControlID.
        public final static int Control_Disable = 51;   // Disable the control specified in ActControlID.
        public final static int Control_Enable = 52;   // Enable the control specified in ActControlID.

        public final static int Control_Append_Text = 53;       // Append to Edit Box Text (special implementation for HVAC floor plans)
        /**
         * This code sits in sequence right after Control_Append_Text.
         */
        public final static int Control_Clear_Text = 54;

        public final static int Screen_Show_Only = 60;      // Show only the specified screen
        /**
         * The selector codes (59, 61, 62, 111, 113) are spread across groups and are not
         * contiguous.
         */
        public final static int Device_Set_Selector_Back = 59;  // Set the background color of a device selector
        public final static int Device_Set_Selector_Mode = 62;

        public final static int Run_Script_With_Parms = 58;

        public final static int Play_WAV = 100;
        public final static int Set_Volume = 101;

        public final static int Display_Menu = 102;         // Show the Frame Menu.
        public final static int Start_Listening = 103;
        public final static int Trigger_Event = 57;

        public final static int Screen_Show_Also_Modal = 71;
        public final static int Screen_Show_Also = 70;

        public final static int Screen_Close = 80;

        public final static int Image_set_Energy_Graph = 63;

        public final static int Launch_Application = 82;

        public final static int MinimizeApp = 83;

        public final static int Application_Exit = 81;

        public final static int Set_Brightness = 89;

        public final static int Pause_Wait = 90;

        public final static int Events_Set_Selector_Back = 61;

        public final static int Device_Control = 55;

        public final static int Device_Control_With_Element = 56;

        // Music Actions
        public final static int Music_Set_Selector_Mode = 111;
        public final static int Music_PlaySelection = 110;
        public final static int Music_Set_Selector_Back = 113;

        public final static int Music_Mute_On = 112; // Music Receiver Mute commands
        public final static int Music_Mute_Off = 114;

        public final static int Music_Shuffle_Shuffle = 116; // Special Playlist commands (currently only Shuffle works on them)
        public final static int Music_Shuffle_Order = 118;
        public final static int Music_Shuffle_Sort = 120;

        public final static int Music_Repeat_One = 122;
        public final static int Music_Repeat_All = 124;
        public final static int Music_Repeat_Off = 126;

        public final static int Music_Play = 128;       // Playing and transport commands
        public final static int Music_Pause = 130;
        public final static int Music_PlayIfPaused = 132;
        public final static int Music_PauseIfPlaying = 134;
        public final static int Music_TogglePlayPause = 135;
        public final static int Music_Stop = 136;

        public final static int Music_Next_Track = 138;
        public final static int Music_Prev_Track = 140;

        public final static int Music_Add_Track_To_Playlist = 141;

        public final static int Music_Volume_Up = 142;
        public final static int Music_Volume_Down = 144;

        public final static int Music_SkipToTrack = 146;

        // Thermostat Actions:
        public final static int Therm_Set_Cool_Setpoint = 148;   // Sets CoolSetpoint for the cool sensor.
        public final static int Therm_Set_Heat_Setpoint = 147;   // Sets HeatSetpoint for the heat sensor.
        public final static int Therm_Set_Mode = 149;            // Sets the operating mode.
        public final static int Therm_Raise_Lower_Cool_Setpoint = 151;
        public final static int Therm_Raise_Lower_Heat_Setpoint = 153;
        public final static int Therm_Set_Fan = 150;             // Sets the Fan mode of the Cooling (or combo) Sensor.
        public final static int Therm_Set_Hold = 155;            // Sets Hold in appropriate state.
        public final static int Therm_Next_Mode = 156;           // Toggle to the next allowed Mode.
        public final static int Therm_Next_Fan = 157;            // Toggle to the next allowed Fan mode.
        public final static int Therm_Raise_Lower_Setpoint = 158;    // Raises or lowers the Current Temperature Setpoint based on mode.

    }

}
