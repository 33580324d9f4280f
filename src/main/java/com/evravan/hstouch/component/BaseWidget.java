package com.evravan.hstouch.component;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evravan.hstouch.Music;
import com.evravan.hstouch.Registry;
import com.evravan.hstouch.TCP;
import com.evravan.utils.Assoc;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Pair;
import com.evravan.utils.Utils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public abstract class BaseWidget {

    public abstract View Draw(boolean timer_Activate, Activity activity);
    public String widgetType ="";
    
   
    public String screenName = "";
    public String myName = "";
    public Double id;
    
    public boolean supressActionAssociation;
    public int BaseCompatibility = 1;

    
    public int hsStatusRefSel = 0;
    public int hsStatusRefSelSubtype = 0;
    public int hsStatusTypeSel = 1;
    public int hsStatusSelKeynum1 = 0;
    public int hsStatusSelKeynum2 = 0;
    
    public int hsStatusRefDeSel = 0;
    public int rssRowSel = 0;
    public int rssRowDeSel = 0;
    public int hsStatusTypeDeSel = 1;
    public int hsStatusDeSelKeynum1 = 0;
    public int hsStatusDeSelKeynum2 = 0;
    public double hsStatusDeSelID = 1;
    public String hsStatusDeSelKeyString = "";
    public int musicDisplayMode = 2;
    public int eventsDisplayMode = 0;
    public int deviceDisplayMode = 0;
    public static final int display_location2 = 0;
    public static final int display_location1 = 1;
    public static final int display_devices = 2;    
    public static final int display_control = 3;    
    
    public String ListGenre = "All Genres";
    public String ListArtist = "All Artists";
    public String ListPlaylist = "";
    public String ListAlbum = "All Albums";
    public String ListCategories = "";
    public String ListGroup = "";
    public String ListLocation2 = "";
    public String ListLocation1 = "";
    public String ListDeviceRef = "";
    public String[] tracks;
    
    public int device_display_mode;
    public String hsStatusSelKeyString = "";    
    public ArrayList<TouchAction> actionsActive = new ArrayList<TouchAction>();
    public ArrayList<TouchAction> actionsDeActive = new ArrayList<TouchAction>();
    public ArrayList<TouchAction> actionsChange = new ArrayList<TouchAction>();
    
    public static final String ID = "ID";
    public static final String WIDGET_TYPE = "WidgetType";
    public static final String SCREEN_NAME = "ScreenName";
    public static final String MYNAME = "MyName";    
    public static final String ACTIONS_CHANGE = "Actions_Change";    
    public static final String ACTIONS_ACTIVE = "Actions_Active";    
    public static final String ACTIONS_DEACTIVE = "Actions_DeActive";   
    public static final String HS_ST_REF_SEL = "HS_Status_Ref_Sel";
    public static final String HS_ST_REF_SEL_SUB = "HS_Status_Ref_Sel_SubType";
    public static final String HS_ST_TYPE_SEL = "HS_Status_Type_Sel";
    public static final String HS_ST_SEL_KEY_1 = "HS_Status_Sel_KeyNum1";
    public static final String HS_ST_SEL_KEY_2 = "HS_Status_Sel_KeyNum2";
    public static final String HS_ST_REF_DESEL = "HS_Status_Ref_DeSel";
    public static final String HS_ST_TYPE_DESEL = "HS_Status_Type_DeSel";
    public static final String HS_ST_DESEL_KEY_1 = "HS_Status_DeSel_KeyNum1";
    public static final String HS_ST_DESEL_KEY_2 = "HS_Status_DeSel_KeyNum2";
    public static final String HS_ST_DESEL_ID = "HS_Status_DeSel_ID";
    public static final String HS_ST_DESEL_KEYSTRING = "HS_Status_DeSel_KeyString";
    public static final String HS_ST_SEL_KEYSTRING = "HS_Status_Sel_KeyString";
    public static final String SUP_ACTION = "SuppressAssociationAction";    
    public static final String RSS_ROW_DESEL = "RSSRowDeSel";
    public static final String RSS_ROW_SEL = "RSSRowSel";
    public static final String STATUS_COLORS = "StatusColors";
    public static final String STATUS_IMAGES= "StatusImages";

    public ArrayList<StatusImage> statusImages = new ArrayList<StatusImage>();
    public ArrayList<StatusColor> statusColors = new ArrayList<StatusColor>();
    public boolean selected;
    public long lastUpdateMillis = 0;
    boolean scaled = false;
	public String DeviceTypeFilter = "";
	public String ListAlbumFilter = "";
	public String ListGenreFilter = "";
	public String ListArtistFilter = "";
	public String LastArtist = "_";
	public String LastAlbum = "_";
	public String LastGenre = "_";
	public boolean Enabled = true;
	public String rssURLSel = "";
	public String rssURLDeSel = "";
	public String rssTableSel = "";
	public String rssTableDeSel = "";
	public String rssUserSel = "";
	public String rssUserDeSel = "";
	public String rssPassSel = "";
	public String rssPassDeSel = "";
	public String rssItemSel = "";
	public String rssItemDeSel = "";
	Timer timer;
	public boolean timer_Activate;
	public boolean timer_ForChange;
	public Activity timer_activity;
	
    public static final int REQUEST_OK = 1;	

	
	public boolean setProperty(String property_type, String property_value){
		try {
			
		    if (property_type.equals(WIDGET_TYPE)) {
		        widgetType = property_value;
		    } else if (property_type.equals(SCREEN_NAME)) {
		        screenName = property_value;
                screenName = screenName.toLowerCase();
		    } else if (property_type.equals(MYNAME)) {
		        myName = property_value;
		    } else if (property_type.equals(ID)) {
		        id = Double.parseDouble(property_value);
		    } else if (property_type.equals(HS_ST_REF_SEL)) {
			    hsStatusRefSel = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_REF_SEL_SUB)) {
			    hsStatusRefSelSubtype = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_TYPE_SEL)) {
			    hsStatusTypeSel = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_SEL_KEY_1)) {
			    hsStatusSelKeynum1 = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_SEL_KEY_2)) {
			    hsStatusSelKeynum2 = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(RSS_ROW_SEL)) {
		        rssRowSel = Integer.parseInt(property_value);
		    } else if (property_type.equals(RSS_ROW_DESEL)) {
		        rssRowDeSel = Integer.parseInt(property_value);
		    } else if (property_type.equals(HS_ST_REF_DESEL)) {
		    	hsStatusRefDeSel = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_TYPE_SEL)) {
		    	hsStatusTypeSel = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_TYPE_DESEL)) {
		    	hsStatusTypeDeSel = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_DESEL_KEY_1)) {
			    hsStatusDeSelKeynum1 = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_DESEL_KEY_2)) {
			    hsStatusDeSelKeynum2 = Integer.parseInt(property_value);		        
		    } else if (property_type.equals(HS_ST_DESEL_ID)) {
			    hsStatusDeSelID = Double.parseDouble(property_value);		        
		    } else if (property_type.equals(HS_ST_SEL_KEYSTRING)) {
			    hsStatusSelKeyString = property_value;		        
		    } else if (property_type.equals(HS_ST_DESEL_KEYSTRING)) {
			    hsStatusDeSelKeyString = property_value;
		    } 
		    
		} catch (Exception ex) {
		    ex.printStackTrace();
		    return false;
		}
		return true;
	}
	 
	public String getzOrder(){
		if (widgetType.equals("HS_Label")) {
		    LabelWidget lw = (LabelWidget) this;
	        return lw.zOrder;
	    } else if (widgetType.equals("HS_Image")) {
	    	ImageWidget lw = (ImageWidget) this;
	        return lw.zOrder;
	    } else if (widgetType.equals("HS_Progress")) {
	    	ProgressWidget pw = (ProgressWidget) this;
	        return pw.zOrder;
	    } else if (widgetType.equals("HS_TrackBar")) {
	        TrackbarWidget tb = (TrackbarWidget) this;
	        return tb.zOrder;
	    } else if (widgetType.equals("HS_Frame")) {
	        GroupWidget gw = (GroupWidget) this;
	        return gw.zOrder;
	    } else if (widgetType.equals("HS_TextBox")) {
	        TextBoxWidget tw = (TextBoxWidget) this;
	        return tw.zOrder;
	    } else if (widgetType.equals("HS_Button")) {
	        
	    } else if (widgetType.equals("HS_DropList")) {
	        DropListWidget dw = (DropListWidget) this;
	        return dw.zOrder;
	    } else if (widgetType.equals("HS_ListBox")) {
	        ListBoxWidget lw = (ListBoxWidget) this;
	        return lw.zOrder;
	    } else if (widgetType.equals("HS_WidgetGroup")) {
	        GroupWidget lw = (GroupWidget) this;
	        return lw.zOrder;
	    }
		return "Back";
	}
	
	public boolean getLockToBackground(){
		if (this.widgetType.equals("HS_Image")) {
			ImageWidget iw = ((ImageWidget)this);
			return iw.drawOnBackground;
		} else {
			return false;
		}
	}
	
	public void free(BaseWidget w){
		if (w.widgetType.equals("HS_Label")) {
			LabelWidget lw = ((LabelWidget)w);
			if (lw.button != null) {
	            lw.button = null;
	        }
			if (lw.webview != null) {
	            lw.webview.stopLoading();
	            lw.webview.clearCache(true);
	            lw.webview.clearView();
	            lw.webview.freeMemory();
	            lw.webview.destroy();
	            lw.webview = null;
	        }
		} else if (w.widgetType.equals("HS_Image")) {
			ImageWidget iw = ((ImageWidget)w);	
            if (iw.iv != null) {
                iw.iv.setImageBitmap(null);
                iw.iv = null;
                if (iw.tmr != null) {
                    iw.tmr.cancel();
                    iw.tmr = null;
                }
            }
        } else if (w.widgetType.equals("HS_Button")){
        	//NA
        	
        } else if (w.widgetType.equals("HS_Progress")) 
        {
        	ProgressWidget pw = ((ProgressWidget)w);	
        	pw.pointer = null;
        	pw.rl = null;
        	pw.pb = null;
        	
        } else if (w.widgetType.equals("HS_TrackBar")) 
        {
        	TrackbarWidget tw = ((TrackbarWidget)w);	
        	tw.rl = null;      	
        	
        } else if (w.widgetType.equals("HS_Frame")) 
        {
        	GroupWidget iw = ((GroupWidget)w);	
        	iw.iv = null; 
        	
        } else if (w.widgetType.equals("HS_TextBox")) 
        {
        	
        } else if (w.widgetType.equals("HS_Button")) 
        {
        	
        } else if (w.widgetType.equals("HS_DropList")) 
        {
        
        } else if (w.widgetType.equals("HS_ListBox")) 
        {
       
        } else if (w.widgetType.equals("WidgetGroup")) 
        {
        	GroupWidget iw = ((GroupWidget)w);	
        	iw.iv = null; 
        }
		
	}
	

	
	String GetTextValue(){
		String sValue = "";
		if (widgetType.equals("HS_TextBox")) {
		    TextBoxWidget lw = (TextBoxWidget)this;
            sValue = lw.et.getText().toString();
		} else if (widgetType.equals("HS_ListBox")) {
		    ListBoxWidget lw = (ListBoxWidget)this;
		    sValue = lw.selectedText;
		} else if (widgetType.equals("HS_DropList")) {
			DropListWidget lw = (DropListWidget)this;
			sValue = lw.text;
		}		
	    return sValue;
	}
	
	String GetTextValueValue(){
		String sValue = "";
		if (widgetType.equals("HS_ListBox")) {
		    ListBoxWidget lw = (ListBoxWidget)this;
		    sValue = lw.selectedValue;
		} else if (widgetType.equals("HS_DropList")) {
			DropListWidget lw = (DropListWidget)this;
			sValue = lw.selectedValue;
		}		
	    return sValue;
	}	
	
	void DisableEnable(boolean bEnable){
		Enabled = bEnable;	
	}
	
	public void ForceTextChange(Activity activity){
		if (!widgetType.equals("HS_TextBox")) {
		    return;
		}
		try {
            TextBoxWidget lw = (TextBoxWidget)this;
            String sValue = lw.et.getText().toString();
            if (lw.stripCRLF && sValue.contains("\r\n")) {
                lw.et.setText(sValue.replace("\r\n", ""));
            }
            HandleAction(true, true, activity);
        } catch (Exception ex) {
        }		
	}
	
	public void AdjustLevel(int i, Activity activity){
		if (widgetType.equals("HS_TrackBar")) {
            TrackbarWidget tw = (TrackbarWidget)this;
            tw.setValue(tw.value + i, activity);
		} else if (widgetType.equals("HS_ListBox"))
        {
        	ListBoxWidget lw = (ListBoxWidget)this;
        	lw.scrollBy(i, activity);	
        }		
	}
	
	public void Device_Set_Selector_Mode(BaseWidget w, String sMode, Activity activity){
		ListBoxWidget lw = (ListBoxWidget)w;
        if (lw != null) {
            if (sMode.equals("devices")) {
                lw.filter = "";
                lw.ListLocation1 = "All Locations";
                lw.ListLocation2 = "All Locations";
                lw.deviceDisplayMode = BaseWidget.display_devices;
                lw.setView(lw.lvDevicesDevices, activity, true, 1);
            } else if (sMode.equals("location 1")) {
                lw.filter = "";
                lw.ListLocation1 = "All Locations";
                lw.ListLocation2 = "All Locations";
                lw.deviceDisplayMode = BaseWidget.display_location1;
                lw.setView(lw.lvDevicesLocations1, activity, true, 1);
            } else if (sMode.equals("location 2")) {
                lw.filter = "";
                lw.ListLocation1 = "All Locations";
                lw.ListLocation2 = "All Locations";
                lw.deviceDisplayMode = BaseWidget.display_location2;
                lw.setView(lw.lvDevicesLocations2, activity, true, 1);
            }

        }					
	}	
	
	void Events_Set_Selector_Back(BaseWidget w, Activity activity) {
        ListBoxWidget lw = (ListBoxWidget)w;
        if (lw != null) {
            if (lw.eventsDisplayMode == 1) {
                lw.filter = "";
                lw.eventsDisplayMode = 0;
                lw.setView(lw.lvEventsGroups, activity, true, 2);            
            }
            lw.UpdateModeDisplay(activity);
        }
    }
	
	void Device_Set_Selector_Back(BaseWidget w, Activity activity) {


        try {

            ListBoxWidget lw = (ListBoxWidget)w;
            if (lw != null) {
                switch (lw.deviceDisplayMode) {
                    case BaseWidget.display_control:
                        lw.filter = "";
                        lw.deviceDisplayMode = BaseWidget.display_devices;
                        lw.setView(lw.lvDevicesDevices, activity, true, 2);
                        break;
                    case BaseWidget.display_devices:
                        lw.filter = "";
                        lw.deviceDisplayMode = BaseWidget.display_location1;
                        lw.setView(lw.lvDevicesLocations1, activity, true, 2);
                        break;
                    case BaseWidget.display_location1:
                        lw.filter = "";
                        if (lw.HideLocation2) {
                            lw.deviceDisplayMode = BaseWidget.display_location1;
                        } else {
                            lw.deviceDisplayMode = BaseWidget.display_location2;
                            lw.setView(lw.lvDevicesLocations2, activity, true, 2);
                        }
                        break;
                }

                lw.UpdateModeDisplay(activity);
            }
        } catch (Exception ex) {
            Log.d("HSTOUCH", "Error in Device_Set_Selector_Back: " + ex.getMessage());
        }
    }	
	
    public void HideUnHide(boolean hide) {
        if (widgetType.equals("HS_Image")){
            ImageWidget iw = (ImageWidget)this;
            iw.isVisible = !hide;
            if (hide) {
            	iw.iv.setVisibility(View.INVISIBLE);
            } else {
            	iw.iv.setVisibility(View.VISIBLE);
            }
        } else if (widgetType.equals("HS_DropList")) {
            DropListWidget dw = (DropListWidget)this;
            dw.visible = !hide;
            dw.sp.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        } else if (widgetType.equals("HS_ListBox")) {

        }  else if (widgetType.equals("WidgetGroup")) {
            GroupWidget gw = (GroupWidget)this;
            gw.visible = !hide;
            if (hide) {
            	gw.iv.setVisibility(View.INVISIBLE);
            } else {
            	gw.iv.setVisibility(View.VISIBLE);
            }
        }   else if (widgetType.equals("HS_Frame")) {


        }  else if (widgetType.equals("HS_Label")) {
            LabelWidget lw = (LabelWidget)this;
            lw.visible = !hide;
            if (hide) {
            	lw.button.setVisibility(View.INVISIBLE);
            } else {
            	lw.button.setVisibility(View.VISIBLE);
            }
        } else if (widgetType.equals("HS_Progress")) {
            ProgressWidget pw = (ProgressWidget)this;
            pw.visible = !hide;
            if (hide) {
            	pw.pb.setVisibility(View.INVISIBLE);
            } else {
            	pw.pb.setVisibility(View.VISIBLE);
            }
        } else if (widgetType.equals("HS_TextBox")) {
            TextBoxWidget lw = (TextBoxWidget)this;
            lw.visible = !hide;
            if (hide) {
            	lw.et.setVisibility(View.INVISIBLE);
            } else {
            	lw.et.setVisibility(View.VISIBLE);
            }
        } else if (widgetType.equals("HS_TrackBar")) {
            TrackbarWidget tw = (TrackbarWidget)this;
            tw.visible = !hide;
            if (hide) {
            	tw.rl.setVisibility(View.INVISIBLE);
            } else {
            	tw.rl.setVisibility(View.VISIBLE);
            }
        }
    }	
	
    public boolean checkStatusColorAssociation(Assoc assoc) {
        String sValue = assoc.txt;
        
        DeviceInfo dv = Registry.devMap.get("K" + String.valueOf(hsStatusRefDeSel));
        if (dv == null) {
            return false;
        }
        
        if (statusColors.size() > 0) {
            for (StatusColor sc : statusColors) {
                if (sc.SCMatchMode.equals("MatchStatus")) {
                    if (sValue.toLowerCase().startsWith(sc.SCStatus.toLowerCase())) {
                        assoc.fcolor = sc.SCFontColor;
                        assoc.bcolor = sc.SCBackColor;
                        if (sc.SCAltText != null) {
                            if (!sc.SCAltText.equals("")) {
                                assoc.txt = sc.SCAltText;
                            }
                        }
                        return true;
                    }
                    continue;
                } else {
                    int l = 0;
                    int h =0;
                    if (sc.SCValue.contains("-")) {
                        
                        String[] lh = sc.SCValue.split("-", -1);
                        try {
                            l = Integer.parseInt(lh[0]);
                            h = Integer.parseInt(lh[1]);
                        } catch (Exception ex) {
                            try {
                                l = Integer.parseInt(sc.SCValue);
                                h = l;
                            } catch (Exception ex3) {
                            }
                                                    
                        }
                    } else {
                        l = Integer.parseInt(sc.SCValue);
                        h = Integer.parseInt(sc.SCValue);
                    }
                    if (dv.Value <= h) {
                        if (dv.Value >= l) {
                            assoc.fcolor = sc.SCFontColor;
                            assoc.bcolor = sc.SCBackColor;
                            if (sc.SCAltText != null) {
                                if (!sc.SCAltText.equals("")) {
                                    assoc.txt = sc.SCAltText;
                                }
                            }
                            return true;
                        }
                    }                    
                }
            }
        }
        return false;
    }	
    
    public void resetAllView(BaseWidget w){
		//NA
	}   
	
    public void UpdateModeDisplay(Activity activity) {
        // find correct label

        if (hsStatusDeSelID == 0) {
            return;
        }
        BaseWidget w = Registry.getWidgetByID(hsStatusDeSelID);
        String label = "";
        if (w == null) {
            return;
        }

        switch (hsStatusRefDeSel) {
            case -600: // devices
                switch (deviceDisplayMode) {
                    case BaseWidget.display_location2:
                        label = "All Locations";
                        break;
                    case BaseWidget.display_location1:
                        label = ListLocation2;
                        break;

                    case BaseWidget.display_devices:
                        if (ListLocation1.equals("All Locations")) {
                            label = ListLocation2;
                        } else {
                            label = ListLocation1;
                        }
                        break;
                    case BaseWidget.display_control:
                        DeviceInfo dv = Registry.devMap.get(ListDeviceRef);
                        if (dv != null) {
                            label = dv.Name;
                        }
                        break;
                }

                if (w.widgetType.equals("HS_Label")) {
                    LabelWidget lw = (LabelWidget) w;
                    lw.original_text = label;
                    w.Draw(false, activity);
                }

                break;

            case -601: // events
                switch (eventsDisplayMode) {
                    case 0:
                        label = "All Groups";
                        break;
                    case 1:
                        label = ListGroup;
                        break;
                }
                if (w.widgetType.equals("HS_Label")) {
                    LabelWidget lw = (LabelWidget) w;
                    lw.original_text = label;
                    w.Draw(false, activity);
                }
                break;
            case -409: // music library
                switch (musicDisplayMode) {
                    case 0:
                        label = "Categories";
                        break;

                    case 1:
                        label = "Genres";
                        break;
                    case 2:
                        if (ListGenre.equals("All Genres")) {
                            label = "Artists";
                        } else {
                            label = ListGenre;
                        }
                        break;
                    case 3:

                        if (ListArtist.equals("All Artists")) {
                            label = "Albums";
                        } else {
                            label = ListArtist;
                        }
                        break;
                    case 4:
                        if (!ListPlaylist.equals("")) {
                            label = ListPlaylist;
                        } else {
                            if (ListAlbum.equals("All Albums")) {
                                label = "All Tracks";
                            } else {
                                label = ListAlbum;
                            }
                        }
                        break;

                    case 5:
                        label = "Playlists";
                        break;
                }
                if (w.widgetType.equals("HS_Label")) {
                    LabelWidget lw = (LabelWidget) w;
                    lw.original_text = label;
                    w.Draw(false, activity);
                }
                break;
        }
    }	
	
    
   
	
	public void HandleAction(boolean timerExecute, boolean changeEvent, Activity activity){
        if (timerExecute) {
            if (changeEvent) {
                for (TouchAction ta : actionsChange) {
                    ta.handled = false;
                }
                if (actionsChange.size() > 0) {
                	HandleActionReal(true,true,activity);
                }
            } else {
                for (TouchAction ta : actionsActive) {
                    ta.handled = false;
                }
                if (actionsActive.size() > 0) {
                	HandleActionReal(true,false,activity);
                }
            }
        } else {
            for (TouchAction ta : actionsDeActive) {
                ta.handled = false;
            }
            if (actionsDeActive.size() > 0) {
            	HandleActionReal(false,false,activity);
            }
        }

	}
	
	public void HandleActionReal(boolean timerExecute, boolean changeEvent, final Activity activity) {

        TCP.returnToMainScreenTimer = 0;
        ArrayList<TouchAction> tas;
        if (timerExecute) {
            if (changeEvent) {
                tas = actionsChange;
            } else {
                tas = actionsActive;
            }
        } else {
            tas = actionsDeActive;
        }
        try {

            for (TouchAction action : tas) {
                if (action.handled) {
                    continue;
                }
                // thermostat actions
                if (action.action >= TouchAction.Actions.Therm_Set_Heat_Setpoint && action.action <= TouchAction.Actions.Therm_Raise_Lower_Setpoint && !action.actionsKey.equals("")) {
                    Thermostat t = Registry.thermMap.get(action.actionsKey + "_" + action.actioniKey1);
                    if (t == null) {
                        return;
                    }
                    if (t.Sensors == null) {
                        return;
                    }
                    if (t.Sensors.size() == 0) {
                        return;
                    }
                    ThermSensor ts = t.Sensors.get("K" + action.actioniKey2);
                    if (ts == null) {
                        return;
                    }

                    String sData = action.actionsKey + "|" + action.actioniKey1 + "|" + action.actioniKey2;

                    ArrayList<String> thermParm = new ArrayList<String>();
                    boolean send = false;
                    for (int i = 0; i < 5; i++) {
                        thermParm.add("-1");
                    }


                    switch (action.action) {

                        case TouchAction.Actions.Therm_Set_Heat_Setpoint:
                            if (ts.Current_HeatSet >= 40) {
                                thermParm.remove(0);
                                thermParm.add(0, String.valueOf(action.actionDouble));
                            }
                            break;
                        case TouchAction.Actions.Therm_Set_Cool_Setpoint: {
                            thermParm.remove(1);
                            thermParm.add(1, String.valueOf(action.actionDouble));
                            break;
                        }
                        case TouchAction.Actions.Therm_Set_Fan: {
                            if (action.actionValue >= 0 && action.actionValue <= 1) {
                                thermParm.remove(3);
                                thermParm.add(3, String.valueOf(action.actionDouble));
                            }
                            break;
                        }
                        case TouchAction.Actions.Therm_Raise_Lower_Heat_Setpoint:
                            double d = (double) ts.Current_HeatSet + action.actionValue;
                            ts.Current_HeatSet = (int) d;
                            thermParm.remove(0);
                            thermParm.add(0, String.valueOf(d));
                            t.SendQueue.add(1);
                            break;
                        case TouchAction.Actions.Therm_Raise_Lower_Cool_Setpoint: {
                            d = (double) ts.Current_CoolSet + action.actionValue;
                            ts.Current_CoolSet = (int) d;
                            thermParm.remove(1);
                            thermParm.add(1, String.valueOf(d));
                            t.SendQueue.add(1);
                            break;
                        }
                        case TouchAction.Actions.Therm_Next_Mode: {
                            int m = ts.Current_Set_Mode;
                            m++;
                            if (m > 3) {
                                m = 0;
                            }
                            thermParm.remove(2);
                            thermParm.add(2, String.valueOf(m));
                            break;
                        }
                        case TouchAction.Actions.Therm_Next_Fan:
                            if (ts.Current_Fan_Set == 1) {
                                thermParm.remove(3);
                                thermParm.add(3, "0");
                            } else {
                                thermParm.remove(3);
                                thermParm.add(3, "1");
                            }
                            break;
                        case TouchAction.Actions.Therm_Set_Mode:
                            if (action.actionValue >= 0 && action.actionValue <= 4) {
                                thermParm.remove(2);
                                thermParm.add(2, String.valueOf(action.actionValue));
                                ts.Current_Set_Mode = action.actionValue;
                                t.SendQueue.add(1);

                            }
                            break;
                        case TouchAction.Actions.Therm_Set_Hold:
                            if (action.actionValue >= 0 && action.actionValue <= 1) {
                                thermParm.remove(4);
                                thermParm.add(4, String.valueOf(action.actionValue));
                            }
                            break;
                        case TouchAction.Actions.Therm_Raise_Lower_Setpoint:
                            if (ts.Current_Set_Mode == 1) {
                                d = (double) ts.Current_HeatSet + action.actionValue;
                                ts.Current_HeatSet = (int) d;
                                thermParm.remove(0);
                                thermParm.add(0, String.valueOf(d));
                            } else if (ts.Current_Set_Mode == 2) {
                                d = (double) ts.Current_CoolSet + action.actionValue;
                                ts.Current_CoolSet = (int) d;
                                thermParm.remove(1);
                                thermParm.add(1, String.valueOf(d));
                            }
                            break;
                    }


                    for (String s : thermParm) {
                        if (!s.equals("-1")) {
                            send = true;
                            break;
                        }
                    }
                    if (send) {

                        String sPre = "";
                        for (String s : thermParm) {
                            sPre = sPre + s + "|";
                        }
                        sData = sData + "|" + sPre.substring(0, sPre.length() - 1);

                        int idx = TCP.serverCmd(1, "THERMOSTATCOMMAND", sData);
                        if (idx != 0) {
                            TCP.getResponse(idx, 10);
                        }
                        TCP.refreshWidgets = true;
                    }
                }
                // music actions
                if (action.action >= TouchAction.Actions.Music_PlaySelection && action.action <= TouchAction.Actions.Music_SkipToTrack) {
                    if (!action.actionsKey.equals("")) {
                        MusicInfo mi = Utils.getMusicInfo(action.actionsKey, action.actioniKey2);
                        if (mi == null) {
                            continue;
                        }
                        switch (action.action) {

                            case TouchAction.Actions.Music_Mute_On:
                            case TouchAction.Actions.Music_Mute_Off:
                            case TouchAction.Actions.Music_Play:
                            case TouchAction.Actions.Music_Pause:
                            case TouchAction.Actions.Music_PlayIfPaused:
                            case TouchAction.Actions.Music_PauseIfPlaying:
                            case TouchAction.Actions.Music_Stop:
                            case TouchAction.Actions.Music_Next_Track:
                            case TouchAction.Actions.Music_Prev_Track:
                            case TouchAction.Actions.Music_Volume_Up:
                            case TouchAction.Actions.Music_Volume_Down: {

                                if (action.actionValue < 1 || action.actionValue > 12) {
                                    return;
                                }
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "");
                                break;
                            }
                            case TouchAction.Actions.Music_Set_Selector_Mode: {
                                BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                                if (w != null) {
                                    ListBoxWidget lw = (ListBoxWidget) w;
                                    lw.Music_Set_Selector_Mode(w, action.actionString, activity);
                                    w = Registry.getWidgetByID(lw.linkedListID);
                                    if (w != null) {
                                        lw = (ListBoxWidget) w;
                                        lw.Music_Set_Selector_Mode(w, action.actionString, activity);
                                    }
                                }
                                break;

                            }
                            case TouchAction.Actions.Music_Set_Selector_Back: {
                                BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                                if (w != null) {
                                    ListBoxWidget lw = (ListBoxWidget) w;
                                    lw.Music_Set_Selector_Back(w, activity);
                                    w = Registry.getWidgetByID(lw.linkedListID);
                                    if (w != null) {
                                        lw = (ListBoxWidget) w;
                                        lw.Music_Set_Selector_Back(w, activity);
                                    }
                                }
                                break;
                            }
                            case TouchAction.Actions.Music_PlaySelection: {
                                BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                                switch (w == null ? 0 : w.hsStatusRefDeSel) {
                                    case -400:
                                        Utils.playMusic(mi.a0_PlugName, mi.a0_APINum, ((ListBoxWidget) this).selectedText, "", "", "", "", "", "", "");
                                        break;
                                    case -402:

                                        Utils.playMusic(mi.a0_PlugName, mi.a0_APINum, "", ((ListBoxWidget) this).selectedText, "", "", "", "", "", "");
                                        break;
                                    case -406:
                                        Utils.playMusic(mi.a0_PlugName, mi.a0_APINum, "", "", ((ListBoxWidget) this).selectedText, "", "", "", "", "");
                                        break;
                                }
                                break;
                            }
                            case TouchAction.Actions.Music_Add_Track_To_Playlist: {
                                BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                                switch (w == null ? 0 : w.hsStatusRefDeSel) {
                                    case -409:
                                        if (((ListBoxWidget) this).musicDisplayMode == 4) {
                                            Music.MusicAddTrackToPlaylist(mi.a0_PlugName, mi.a0_APINum, LastArtist, LastAlbum, ((ListBoxWidget) this).selectedText);
                                        }
                                        break;
                                    case -402:
                                        Music.MusicAddTrackToPlaylist(mi.a0_PlugName, mi.a0_APINum, "", ((ListBoxWidget) this).selectedText, "");
                                        break;
                                    case -400:
                                        Music.MusicAddTrackToPlaylist(mi.a0_PlugName, mi.a0_APINum, ((ListBoxWidget) this).selectedText, "", "");
                                        break;
                                }
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "1");
                                break;
                            }
                            case TouchAction.Actions.Music_Shuffle_Shuffle:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "1");
                                break;
                            case TouchAction.Actions.Music_Shuffle_Order:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "2");
                                break;
                            case TouchAction.Actions.Music_Shuffle_Sort:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "3");
                                break;
                            case TouchAction.Actions.Music_Repeat_One:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "1");
                                break;
                            case TouchAction.Actions.Music_Repeat_All:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "2");
                                break;
                            case TouchAction.Actions.Music_Repeat_Off:
                                Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, action.actionValue, "0");
                                break;
                            case TouchAction.Actions.Music_TogglePlayPause: {
                                // toggle play/pause depending on the player state
                                if (mi.b00_PlayerState == 3) {
                                    Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, 3, "");
                                } else if (mi.b00_PlayerState == 1) {
                                    Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, 4, "");
                                } else if (mi.b00_PlayerState == 2) {
                                    Utils.MusicCommand(mi.a0_PlugName, mi.a0_APINum, 1, "");
                                }
                                break;
                            }
                        }
                    }
                    continue;
                }
                switch (action.action) {

                    case TouchAction.Actions.Control_Hide:
                    case TouchAction.Actions.Control_UnHide: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                if (action.action == TouchAction.Actions.Control_Hide) {
                                    w.HideUnHide(true);
                                } else {
                                    w.HideUnHide(false);
                                }
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Control_Append_Text:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_TextBox")) {

                                TextBoxWidget lw = (TextBoxWidget) w;
                                lw.et.append(action.actionString);

                            }
                        }
                        break;

                    case TouchAction.Actions.Control_Disable:
                    case TouchAction.Actions.Control_Enable: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            if (action.action == TouchAction.Actions.Control_Enable) {
                                w.DisableEnable(true);
                            } else {
                                w.DisableEnable(false);
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Control_Clear_Text:

                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_TextBox")) {

                                TextBoxWidget lw = (TextBoxWidget) w;
                                lw.et.setText("");

                            }
                        }
                        break;


                    case TouchAction.Actions.Device_Control_With_Element:
                        
                        break;

                    case TouchAction.Actions.Device_Control: {
                        Utils.ControlDevice(action.actionDeviceEvRef, action.actionControlData, action.actionControlValue, action.actionControlType, action.actionControlLabel);
                        break;
                    }
                    case TouchAction.Actions.Trigger_Event: {
                        if (action.actionDeviceEvRef > 0) {
                            Utils.TriggerEvent(action.actionDeviceEvRef, action.actionString);
                        }
                        break;
                    }
                    case TouchAction.Actions.Screen_Show_Also:
                        showScreen(action.actionString, true, false, false, activity);
                        break;
                    case TouchAction.Actions.Screen_Show_Also_Modal:
                        showScreen(action.actionString, true, false, true, activity);
                        break;

                    case TouchAction.Actions.Screen_Show_Only: {
                        showScreen(action.actionString, false, false, false, activity);
                        break;
                    }
                    case TouchAction.Actions.Set_Brightness: {
                        if (action.actionString != null) {
                            float b = Float.parseFloat(action.actionString);

                            try {
                                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                                lp.screenBrightness = b;
                                activity.getWindow().setAttributes(lp);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Pause_Wait: {
                        action.handled = true;
                        int delay = action.actionValue;
                        if (delay > 120000) {
                            delay = 120000;
                        }

                        if (delay > 0) {
                            // resume the remaining actions after the delay
                            this.timer_Activate = timerExecute;
                            this.timer_ForChange = changeEvent;
                            this.timer_activity = activity;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    HandleActionReal(timer_Activate, timer_ForChange, timer_activity);
                                }
                            }, delay);
                            return;
                        }
                        break;
                    }
                    case TouchAction.Actions.Run_Script_With_Parms: {
                        if (action.actionString.equals("")) {
                            return;
                        }
                        String sProc = "";
                        if (action.actionScriptProc.equals("")) {
                            sProc = "Main";
                        } else {
                            sProc = action.actionScriptProc;
                        }

                        String params = "";
                        for (int i = 0; i < 9; i++) {
                            BaseWidget w = Registry.getWidgetByID(action.actionScriptParamControls.get(i));
                            if (w != null) {
                                if (w.widgetType.equals("HS_DropList") || w.widgetType.equals("HS_ListBox")) {
                                    if (!params.equals("")) {
                                        params = params + "\004";
                                    }
                                    params = params + w.GetTextValue();
                                    params = params + "\007";
                                    params = params + w.GetTextValueValue();
                                } else if (w.widgetType.equals("HS_TextBox")) {
                                    if (!params.equals("")) {
                                        params = params + "\004";
                                    }
                                    params = params + w.GetTextValue();
                                } else {
                                    String sTemp = "";
                                    if (w.widgetType.equals("HS_Label")) {
                                        LabelWidget lw = (LabelWidget) w;
                                        sTemp = lw.text;
                                    } else if (w.widgetType.equals("HS_TrackBar")) {
                                        TrackbarWidget tw = (TrackbarWidget) w;
                                        sTemp = String.valueOf(tw.getValue());
                                    }
                                    if (!sTemp.equals("")) {
                                        if (!params.equals("")) {
                                            params = params + "\004";
                                        }
                                        params = params + sTemp;

                                    }
                                }
                            }
                        }
                        Utils.RunHSScript(Utils.replacementVars(action.actionString), sProc, params);
                        break;
                    }

                    case TouchAction.Actions.Control_Set_RSS_Index: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_Label")) {
                                w.rssRowDeSel = Integer.parseInt(action.actionString);
                                w.Draw(false, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Set_Text:

                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_Label")) {
                                LabelWidget lw = (LabelWidget) w;
                                lw.original_text = action.actionString;
                                w.Draw(false, activity);
                            }
                        }
                        break;

                    case TouchAction.Actions.Control_Next_RSS_Index: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_Label")) {
                                w.rssRowDeSel++;
                                if (w.rssRowDeSel < 0) {
                                    w.rssRowDeSel = 0;
                                }
                                w.Draw(false, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_ActDeActToggle: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                w.HandleAction(true, false, activity);
                                w.HandleAction(false, false, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_AdjustLevelUp:
                    case TouchAction.Actions.Control_AdjustLevelDown: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            if (widgetType.equals("HS_TrackBar")) {
                                if (w.widgetType.equals("HS_ListBox")) {
                                    TrackbarWidget tw = (TrackbarWidget) this;
                                    ((ListBoxWidget) w).scrollTo(tw.value, activity);
                                }
                            } else if (action.action == TouchAction.Actions.Control_AdjustLevelUp) {
                                w.AdjustLevel(-Math.abs(action.actionValue), activity);
                            } else {
                                w.AdjustLevel(action.actionValue, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Set_Filter: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                ListBoxWidget lw = (ListBoxWidget) w;
                                lw.filter = action.actionString;
                                lw.Draw(false, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Set_Image_Norm: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            if (w.widgetType.equals("HS_Label")) {
                                LabelWidget lw = (LabelWidget) w;
                                lw.backImageFileURL = "";
                                lw.backImageFile = action.actionString;
                                w.Draw(false, activity);
                            } else if (w.widgetType.equals("HS_Image")) {
                                ImageWidget iw = (ImageWidget) w;
                                iw.imageFileURL = "";
                                iw.imageFile = action.actionString;
                                w.Draw(false, activity);
                            } else if (w.widgetType.equals("HS_ListBox")) {
                                ListBoxWidget lw = (ListBoxWidget) w;
                                lw.backImageFile = action.actionString;
                                lw.Draw(false, activity);
                            } else if (w.widgetType.equals("WidgetGroup")) {
                                GroupWidget gw = (GroupWidget) w;
                                gw.backImageFile = action.actionString;
                                w.Draw(false, activity);
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Set_URL_Norm: {
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                if (w.widgetType.equals("HS_Label")) {
                                    LabelWidget lw = (LabelWidget) w;
                                    if (lw.isHTML) {
                                        lw.original_text = action.actionString;
                                    } else {
                                        lw.backImageFile = "";
                                        lw.backImageFileURL = action.actionString;
                                    }
                                    w.Draw(false, activity);
                                } else if (w.widgetType.equals("HS_Image")) {
                                    ImageWidget iw = (ImageWidget) w;
                                    iw.imageFile = "";
                                    iw.imageFileURL = action.actionString;
                                    w.Draw(false, activity);
                                }
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Set_Alpha: {
                        // set image alpha from this trackbar's position
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && widgetType.equals("HS_TrackBar")) {
                                TrackbarWidget tw = (TrackbarWidget) this;
                                float f = tw.value;
                                float ratio = 0.0F;
                                if (f > 0.0F) {
                                    ratio = f / tw.maximum;
                                }
                                int alpha = (int) (ratio * 255.0F);
                                if (alpha > 255) {
                                    alpha = 255;
                                }
                                ImageWidget iw = (ImageWidget) w;
                                iw.AlphaValue = alpha;
                                if (iw.iv != null) {
                                    iw.iv.setAlpha(alpha);
                                }
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Device_Set_Selector_Back: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            Device_Set_Selector_Back(w, activity);
                            w = Registry.getWidgetByID(((ListBoxWidget) w).linkedListID);
                            if (w != null) {
                                Device_Set_Selector_Back(w, activity);
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Events_Set_Selector_Back: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            Events_Set_Selector_Back(w, activity);
                            w = Registry.getWidgetByID(((ListBoxWidget) w).linkedListID);
                            if (w != null) {
                                Events_Set_Selector_Back(w, activity);
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Device_Set_Selector_Mode: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            Device_Set_Selector_Mode(w, action.actionString, activity);
                            w = Registry.getWidgetByID(((ListBoxWidget) w).linkedListID);
                            if (w != null) {
                                Device_Set_Selector_Mode(w, action.actionString, activity);
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Image_set_Energy_Graph: {
                        BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                        if (w != null) {
                            if (widgetType.equals("HS_DropList")) {
                                DropListWidget lw = (DropListWidget) this;
                                try {
                                    Pair p = lw.statusValues.get(lw.SelectedIndex);
                                    if (w.hsStatusDeSelKeyString.contains("|")) {
                                        String[] t = w.hsStatusDeSelKeyString.split("\\|", -1);
                                        w.hsStatusDeSelKeyString = p.Value + "|" + t[1];
                                    } else {
                                        w.hsStatusDeSelKeyString = p.Value;
                                    }

                                    w.Draw(false, activity);
                                } catch (Exception ex) {

                                }
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Launch_Application: {
                        if (action.actionString.toLowerCase().startsWith("http")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(action.actionString));
                            activity.startActivity(i);
                        } else {
                            final PackageManager pm = activity.getPackageManager();
                            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
                            java.util.Collections.sort(pkgAppsList,
                                    new ResolveInfo.DisplayNameComparator(pm));
                            boolean bFound = false;
                            int ipos = 0;
                            for (int j = 0; j < pkgAppsList.size(); j++) {
                                ResolveInfo app = pkgAppsList.get(j);
                                String appname = (String) app.loadLabel(pm);
                                if (appname.toLowerCase().equals(action.actionString.toLowerCase())) {
                                    bFound = true;
                                    ipos = j;
                                    break;
                                }
                            }
                            if (!bFound) {
                                TCP.messageQ.add("Application " + action.actionString + " not found");
                            } else {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                i.setComponent(new ComponentName(pkgAppsList.get(ipos).activityInfo.applicationInfo.packageName, pkgAppsList.get(ipos).activityInfo.name));
                                activity.startActivity(i);
                            }
                        }
                        break;
                    }
                    case TouchAction.Actions.Application_Exit: {
                        activity.finish();
                        break;
                    }
                    case TouchAction.Actions.MinimizeApp: {
                        activity.moveTaskToBack(true);
                        break;
                    }
                    case TouchAction.Actions.Display_Menu: {
                        TCP.displayMenu = true;
                        break;
                    }

                    case TouchAction.Actions.Play_WAV: {
                        if (action.actionString != null && !action.actionString.equals("")) {
                            try {
                                if (Utils.mp != null) {
                                    Utils.mp.reset();
                                    Utils.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    try (FileInputStream fis = new FileInputStream(FileUtils.getActualPath(action.actionString))) {
                                        Utils.mp.setDataSource(fis.getFD());
                                    }
                                    Utils.mp.prepare();
                                    Utils.mp.start();
                                }
                            } catch (Exception ex) {
                                Log.d("HSTOUCH", ex.getMessage());
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Set_Volume: {
                        if (action.actionString != null) {
                            int intValue = Integer.parseInt(action.actionString);
                            try {
                                Utils.mp.setVolume((float) intValue / 100, (float) intValue / 100);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    }

                    case TouchAction.Actions.Start_Listening: {
                        if (Utils.majorVersion < 3) {
                            TCP.broadcastMessageQ.add("Sample Vendor HS3 feature only. Contact Sample Vendor or your dealer for more information.\u000300:10");
                            return;
                        }
                        // wait until the media player stops before listening
                        boolean bPlaying = true;
                        while (bPlaying) {
                            try {
                                Thread.sleep(100);
                                bPlaying = Utils.mp.isPlaying();
                            } catch (Exception ex) {
                                break;
                            }
                        }

                        try {
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            try {
                                activity.startActivityForResult(intent, REQUEST_OK);
                            } catch (Exception ex) {
                                Toast.makeText(activity, "Error initializing speech to text engine.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            Log.d("HSTouch", "Error starting speech recognition: " + ex.getMessage());
                        }
                        break;
                    }

                    case TouchAction.Actions.Control_Select:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                w.Draw(true, activity);
                            }
                        }
                        break;
                    case TouchAction.Actions.Control_Deselect:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                w.Draw(false, activity);
                            }
                        }
                        break;
                    case TouchAction.Actions.Control_TriggerChange:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null && w.widgetType.equals("HS_TextBox")) {
                                w.ForceTextChange(activity);
                            }
                        }
                        break;
                    case TouchAction.Actions.Control_Activate:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                w.Draw(true, activity);
                                w.HandleAction(true, false, activity);
                                w.selected = true;
                            }
                        }
                        break;
                    case TouchAction.Actions.Control_DeActivate:
                        if (action.actionControlID > 0) {
                            BaseWidget w = Registry.getWidgetByID(action.actionControlID);
                            if (w != null) {
                                w.Draw(false, activity);
                                w.HandleAction(false, false, activity);
                                w.selected = false;
                            }
                        }
                        break;


                    case TouchAction.Actions.Screen_Close: {
                        // passcode entry, otherwise close the current popup or screen
                        if (Utils.WaitingForPasscode) {

                            for (BaseWidget w : Registry.getWidgetsForScreen(action.actionString)) {
                                if (w.widgetType.equals("HS_TextBox")) {
                                    TextBoxWidget tw = (TextBoxWidget) w;
                                    String pass = tw.et.getText().toString();
                                    tw.et.setText("");

                                    if (Utils.MainViewDl != null) {
                                        if (Utils.MainViewDl.isShowing()) {
                                            Utils.MainViewDl.dismiss();
                                        }
                                    }
                                    if (Utils.MainViewDlFS != null) {
                                        if (Utils.MainViewDlFS.isShowing()) {
                                            Utils.MainViewDlFS.dismiss();
                                        }
                                    }

                                    Screen s = Utils.findScreen(Utils.nextScreen);
                                    if (s == null) {
                                        continue;
                                    }
                                    Utils.WaitingForPasscode = false;
                                    String sPass;
                                    if (Registry.screenPassCode.equals("")) {
                                        sPass = s.passcode;
                                    } else {
                                        sPass = Registry.screenPassCode;
                                    }
                                    if (sPass.equals(pass)) {
                                        Utils.BuildScreen(Utils.nextScreen, activity, 0, Utils.afterPasscodeOnTop, false);
                                        if (Registry.getAppData().passcodeTimeout != 0) {
                                            s.LastScreenPasscode = pass;
                                            s.LastTimePasscodeUsed = SystemClock.elapsedRealtime();
                                        }

                                        Utils.nextScreen = "";

                                    } else {
                                        Utils.BuildScreen(Utils.lastScreen, activity, 0, false, false);
                                        Utils.nextScreen = "";
                                    }
                                    break;
                                }
                            }
                            Utils.WaitingForPasscode = false;
                            break;
                        }
                        boolean bHandled = false;
                        if (Utils.MainViewDl != null) {
                            if (Utils.MainViewDl.isShowing()) {
                                Utils.MainViewDl.dismiss();
                                Utils.widgets.clear();
                                Utils.widgets = Registry.getWidgetsForScreen(Utils.lastScreenDisplayed.screenTitle);
                                TCP.refreshWidgets = true;
                                bHandled = true;
                            }
                        }

                        if (Utils.MainViewDlFS != null) {
                            if (Utils.MainViewDlFS.isShowing()) {
                                Utils.MainViewDlFS.dismiss();
                                Utils.widgets.clear();
                                Utils.widgets = Registry.getWidgetsForScreen(Utils.lastScreenDisplayed.screenTitle);
                                TCP.refreshWidgets = true;
                                bHandled = true;
                            }
                        }
                        if (!bHandled) {
                            if (Utils.viewCount() == 1) {
                                Utils.removeScreen(action.actionString);
                                Utils.handleBackKey(activity);
                            } else {
                                Utils.removeScreen(action.actionString);
                                if (Utils.MainViewSv != null) {
                                    RelativeLayout rl = (RelativeLayout) Utils.MainViewSv.getChildAt(0);
                                    if (rl != null) {
                                        if (rl.getTag() != null) {
                                            TCP.refreshWidgets = true;
                                        }
                                    }
                                }
                                if (Utils.MainViewRl != null) {
                                    TCP.refreshWidgets = true;
                                }
                            }

                        }
                        break;
                    }

                }
                action.handled = true;
            }

            }catch(Exception ex){
                Log.d("HSTouch", "Error handling action: " + ex.getMessage());
            }

    }
	
	public void showScreen(String screenTitle, boolean popUp, boolean skipIPTest, boolean popUpWithDelay, Activity activity){
        try {
            Screen s;
            if (Utils.WaitingForPasscode) {
                return;
            }
            String tempScreen = "";
            if (!skipIPTest) {
                tempScreen = Utils.BuildSpecialScreen("", screenTitle, activity, 0);
                if (tempScreen.equals("")) {
                    return;
                }
            } else {
                tempScreen = screenTitle;
            }

            Log.d("HSTouch", "Going to screen:" + tempScreen);

            s = Utils.findScreen(tempScreen);
            if (s != null) {
                Log.d("HSTouch", "Found screen");
                String sPass = "";
                if (!s.passcode.equals("")) {
                    if (Registry.screenPassCode.equals("")) {
                        sPass = s.passcode;
                    } else {
                        sPass = Registry.screenPassCode;
                    }
                }
                if (sPass.equals("")) {
                    if (tempScreen.toLowerCase().equals("devicechooser")) {
                        Log.d("HSTouch", "Building devicechooser screen");
                        Utils.screenList.add(tempScreen);
                        Utils.BuildScreen(tempScreen, activity, 0, true, true);
                    } else {
                        Log.d("HSTouch", "Building screen ontop");
                        Utils.screenList.add(tempScreen);
                        Utils.BuildScreen(tempScreen, activity, 0, popUp, popUpWithDelay);
                    }
                } else {

                    Screen passCodeScreen = Utils.findScreen("Passcode");
                    Long timeDiff = (SystemClock.elapsedRealtime() - s.LastTimePasscodeUsed);
                    boolean passcodeRequired = !((timeDiff > 0) && (timeDiff < (Registry.appData.passcodeTimeout * 60000)) && (s.LastScreenPasscode.equals(s.passcode)));
                    if (passcodeRequired && passCodeScreen != null) {
                        Utils.BuildScreen("Passcode", activity, 0, true, true);
                        Utils.nextScreen = tempScreen;
                        Utils.lastScreen = this.screenName;
                        Utils.afterPasscodeOnTop = popUp;
                        Utils.WaitingForPasscode = true;
                    } else {
                        Utils.screenList.add(tempScreen);
                        Utils.BuildScreen(tempScreen, activity, 0, popUp, popUpWithDelay);
                        s.LastTimePasscodeUsed = SystemClock.elapsedRealtime();
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("HSTOUCH", "Error opening screen: " + ex.getMessage());
        }
    }	

	ArrayList<Pair> getStatusValueArray(boolean doSelected, int musicMode, Activity activity) {
        try {
            ArrayList<Pair> values = new ArrayList<Pair>();
            Comparator<Pair> myCompName = new Comparator<Pair>() {
                @Override
                public int compare(Pair o1, Pair o2) {
                    return o1.Name.compareToIgnoreCase(o2.Name);
                }
            };
            Comparator<String> strCompare = new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareToIgnoreCase(rhs);
                }

            };

            int ref;
            if (doSelected) {
                ref = hsStatusRefSel;
            } else {
                ref = hsStatusRefDeSel;
            }

            if (ref == 0) {
                return null;
            } else if (ref > 0) {
                DeviceInfo dv = Registry.devMap.get("K" + String.valueOf(ref));
                if (dv == null) {
                    return null;
                }
                for (CAPIControl cc : dv.Control) {
                    if (cc.PairType == 1) {
                        Pair p = new Pair();
                        p.Name = cc.Label;
                        p.Value = cc.ControlValue;
                        values.add(p);
                    }
                }
                return values;
            } else if (ref == -408) { // current playlist
                if (!Utils.musicLoaded) {
                    Utils.loadMusicInfo();
                }
                ArrayList<CurrentPlaylist> pl = Utils.getCurrentPlaylist(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);
                if (pl == null) {
                    return null;
                }

                if (pl.size() == 0) {
                    return null;
                }
                for (CurrentPlaylist cpl : pl) {
                    Pair p = new Pair();
                    p.Name = cpl.Track + " by " + cpl.Artist;
                    p.Value = cpl.Track + "\\\\\\\\\\\\" + cpl.Album + "\\\\\\\\\\\\" + cpl.Artist;
                    values.add(p);
                }
                return values;
            } else if (ref == -400) { // artists
                if (!Utils.musicLoaded) {
                    Utils.loadMusicInfo();
                }
                String[] aryl = Utils.getCurrentArtists(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, "", "");

                if (aryl == null) {
                    return null;
                }

                for (String st : aryl) {
                    Pair p = new Pair();
                    if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                        String[] vn = st.split(String.valueOf((char) 31));
                        p.Name = vn[0];
                        p.Value = vn[1];
                    } else {
                        p.Name = st;
                        p.Value = st;
                    }

                    values.add(p);
                }
                return values;
            } else if (ref == -402) { // albums
                if (!Utils.musicLoaded) {
                    Utils.loadMusicInfo();
                }
                String[] aryl = Utils.getCurrentAlbums(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, "", "");

                if (aryl == null) {
                    return null;
                }

                for (String st : aryl) {
                    Pair p = new Pair();
                    if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                        String[] vn = st.split(String.valueOf((char) 31));
                        p.Name = vn[0];
                        p.Value = vn[1];
                    } else {
                        p.Name = st;
                        p.Value = st;
                    }

                    values.add(p);
                }
                return values;
            } else if (ref == -406) { // playlists
                if (!Utils.musicLoaded) {
                    Utils.loadMusicInfo();
                }
                String[] aryl = Utils.getCurrentPlayLists(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);

                if (aryl == null) {
                    return null;
                }

                for (String st : aryl) {
                    Pair p = new Pair();
                    if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                        String[] vn = st.split(String.valueOf((char) 31));
                        p.Name = vn[0];
                        p.Value = vn[1];
                    } else {
                        p.Name = st;
                        p.Value = st;
                    }

                    values.add(p);
                }
                return values;
            } else if (ref == -409) { // music library selector

                if (!Utils.musicLoaded) {
                    Utils.loadMusicInfo();
                }

                switch (musicMode) {
                    case 0:

                        Pair p = new Pair();
                        p.Name = "Genres";
                        p.Value = "Genres";
                        p.Tag = "";
                        values.add(p);

                        p = new Pair();
                        p.Name = "Artists";
                        p.Value = "Artists";
                        p.Tag = "";
                        values.add(p);

                        p = new Pair();
                        p.Name = "Albums";
                        p.Value = "Albums";
                        p.Tag = "";
                        values.add(p);

                        p = new Pair();
                        p.Name = "Playlists";
                        p.Value = "Playlists";
                        p.Tag = "";
                        values.add(p);

                        p = new Pair();
                        p.Name = "Tracks";
                        p.Value = "Tracks";
                        p.Tag = "";
                        values.add(p);
                        return values;
                    case 1:
                        String[] aryGenres = Utils.getCurrentGenres(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);
                        p = new Pair();
                        p.Name = "All Genres";
                        p.Value = "All Genres";
                        values.add(p);
                        if (aryGenres == null) {
                            return values;
                        }

                        for (String st : aryGenres) {
                            if (!st.equals("")) {
                                p = new Pair();
                                if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                                    String[] vn = st.split(String.valueOf((char) 31));
                                    p.Name = vn[0];
                                    p.Value = vn[1];
                                } else {
                                    p.Name = st;
                                    p.Value = st;
                                }
                                p.Tag = p.Name.substring(0, 1).toUpperCase();
                                if (!Utils.isAlpha(p.Tag)) {
                                    p.Tag = "123";
                                }
                            } else {
                                continue;
                            }
                            values.add(p);
                        }
                        return values;
                    case 2:
                        String sGenre = "";
                        if (!ListGenre.equals("All Genres")) {
                            sGenre = ListGenre;
                        }
                        String[] aryArtists = Utils.getCurrentArtists(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, "", sGenre);
                        p = new Pair();
                        p.Name = "All Artists";
                        p.Value = "All Artists";
                        values.add(p);
                        if (aryArtists == null) {
                            return values;
                        }

                        for (String st : aryArtists) {
                            if (!st.equals("")) {
                                p = new Pair();
                                if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                                    String[] vn = st.split(String.valueOf((char) 31));
                                    p.Name = vn[0];
                                    p.Value = vn[1];
                                } else {
                                    p.Name = st;
                                    p.Value = st;
                                }
                                p.Tag = p.Name.substring(0, 1).toUpperCase();
                                if (!Utils.isAlpha(p.Tag)) {
                                    p.Tag = "123";
                                }
                            } else {
                                continue;
                            }
                            values.add(p);
                        }
                        return values;
                    case 3:
                        sGenre = "";
                        if (!ListGenre.equals("All Genres")) {
                            sGenre = ListGenre;
                        }
                        String sArtist = "";
                        if (!ListArtist.equals("All Artists")) {
                            sArtist = ListArtist;
                        }

                        String[] aryAlbums = Utils.getCurrentAlbums(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, sArtist, sGenre);
                        p = new Pair();
                        p.Name = "All Albums";
                        p.Value = "All Albums";
                        values.add(p);
                        if (aryAlbums == null) {
                            return values;
                        }
                        for (String st : aryAlbums) {
                            if (!st.equals("")) {
                                p = new Pair();
                                if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                                    String[] vn = st.split(String.valueOf((char) 31));
                                    p.Name = vn[0];
                                    p.Value = vn[1];
                                } else {
                                    p.Name = st;
                                    p.Value = st;
                                }
                                p.Tag = p.Name.substring(0, 1).toUpperCase();
                                if (!Utils.isAlpha(p.Tag)) {
                                    p.Tag = "123";
                                }
                            } else {
                                continue;
                            }
                            values.add(p);
                        }
                        return values;
                    case 4:
                        sArtist = "";
                        if (!ListArtist.equals("All Artists")) {
                            sArtist = ListArtist;
                        }
                        String sAlbum = "";
                        if (!ListAlbum.equals("All Albums")) {
                            sAlbum = ListAlbum;
                        }
                        sGenre = "";
                        if (!ListGenre.equals("All Genres")) {
                            sGenre = ListGenre;
                        }

                        if (!ListPlaylist.equals("")) {
                            tracks = Utils.getCurrentPlayListTracks(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, this.ListPlaylist);
                            this.LastGenre = "_"; // the library tracks are loaded again after a playlist
                        } else {
                            if (!sArtist.equals(this.LastArtist) || !sAlbum.equals(this.LastAlbum) || !sGenre.equals(this.LastGenre)) {
                                tracks = Utils.getCurrentTracks(hsStatusDeSelKeyString, hsStatusDeSelKeynum2, sArtist, sAlbum, sGenre);
                            }

                            this.LastArtist = sArtist;
                            this.LastAlbum = sAlbum;
                            this.LastGenre = sGenre;
                        }

                        p = new Pair();
                        p.Name = "All Tracks";
                        p.Value = "All Tracks";
                        values.add(p);
                        if (tracks == null) {
                            return values;
                        }
                        for (String st : tracks) {
                            if (!st.equals("")) {
                                p = new Pair();
                                if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                                    String[] vn = st.split(String.valueOf((char) 31));
                                    p.Name = vn[0];
                                    p.Value = vn[1];
                                } else {
                                    p.Name = st;
                                    p.Value = st;
                                }
                                if (!ListPlaylist.equals("")) {
                                    p.Tag = "A";
                                    values.add(p);
                                } else {
                                    p.Tag = p.Name.substring(0, 1).toUpperCase();
                                    if (!Utils.isAlpha(p.Tag)) {
                                        p.Tag = "123";
                                    }
                                    values.add(p);
                                }
                            }
                        }

                        return values;
                    case 5:
                        String[] aryPlayLists = Utils.getCurrentPlayLists(hsStatusDeSelKeyString, hsStatusDeSelKeynum2);
                        if (aryPlayLists == null) {
                            return null;
                        }

                        for (String st : aryPlayLists) {
                            if (!st.equals("")) {
                                p = new Pair();
                                if (st.indexOf(String.valueOf((char) 31)) >= 0) {
                                    String[] vn = st.split(String.valueOf((char) 31));
                                    p.Name = vn[0];
                                    p.Value = vn[1];
                                } else {
                                    p.Name = st;
                                    p.Value = st;
                                }
                                p.Tag = p.Name.substring(0, 1).toUpperCase();
                                if (!Utils.isAlpha(p.Tag)) {
                                    p.Tag = "123";
                                }
                            } else {
                                continue;
                            }
                            values.add(p);
                        }
                        return values;
                }
            } else if (ref == -500) { // RSS list
                String sList;
                if (doSelected) {
                    sList = (String) Utils.get_RSSData_StatusItem_to_Object(Utils.replacementVars(this.rssURLSel), this.rssTableSel, this.rssItemSel, this.rssRowSel, 3, this.rssUserSel, this.rssPassSel, true);

                } else {
                    sList = (String) Utils.get_RSSData_StatusItem_to_Object(Utils.replacementVars(this.rssURLDeSel), this.rssTableDeSel, this.rssItemDeSel, this.rssRowDeSel, 3, this.rssUserDeSel, this.rssPassDeSel, true);
                }

                if (sList == null) {
                    return null;
                }

                String[] aryRSS = sList.split(String.valueOf((char) 4), -1);
                if (aryRSS == null) {
                    return null;
                }
                for (String st : aryRSS) {
                    if (st.equals("")) {
                        continue;
                    }
                    Pair p = new Pair();
                    p.Name = st;
                    p.Value = st;
                    p.Tag = p.Name.substring(0, 1).toUpperCase();
                    if (!Utils.isAlpha(p.Tag)) {
                        p.Tag = "123";
                    }
                    values.add(p);
                }
                return values;
            } else if (ref == -600) { // devices
                switch (deviceDisplayMode) {
                    case BaseWidget.display_location2: {
                        HashMap<String, String> loc2 = new HashMap<String, String>();
                        for (Map.Entry<String, DeviceInfo> entry : Registry.devMap.entrySet()) {
                            DeviceInfo dv = entry.getValue();
                            // skip hidden devices
                            if ((dv.misc & 0x20) == 0) {
                                if (!dv.Location2.equals("")) {
                                    loc2.put(dv.Location2, dv.Location2);
                                }
                            }
                        }
                        Pair p = new Pair();
                        p.Name = "All Locations";
                        p.Value = "All Locations";
                        values.add(p);

                        for (Map.Entry<String, String> entry : loc2.entrySet()) {
                            String loc2String = entry.getValue();
                            p = new Pair();
                            p.Name = loc2String;
                            p.Value = loc2String;
                            p.Tag = p.Name.toUpperCase().substring(0, 1);
                            if (!Utils.isAlpha(p.Tag)) {
                                p.Tag = "123";
                            }
                            values.add(p);
                        }
                        Collections.sort(values, myCompName);
                        return values;
                    }

                    case BaseWidget.display_location1: {
                        HashMap<String, String> loc = new HashMap<String, String>();

                        for (Map.Entry<String, DeviceInfo> entry : Registry.devMap.entrySet()) {
                            DeviceInfo dv = entry.getValue();

                            if ((dv.misc & 0x20) == 0) {
                                if (!(ListLocation2.equals("All Locations") || dv.Location2.equals(ListLocation2))) {
                                    continue;
                                }
                                if (!dv.Location.equals("")) {
                                    loc.put(dv.Location, dv.Location);
                                }
                            }
                        }
                        Pair all = new Pair();
                        all.Name = "All Locations";
                        all.Value = "All Locations";

                        values.add(all);
                        for (Map.Entry<String, String> entry : loc.entrySet()) {
                            String locationString = entry.getValue();
                            Pair p = new Pair();
                            p.Name = locationString;
                            p.Value = locationString;
                            p.Tag = p.Name.toUpperCase().substring(0, 1);
                            if (!Utils.isAlpha(p.Tag)) {
                                p.Tag = "123";
                            }
                            values.add(p);
                        }
                        Collections.sort(values, myCompName);
                        return values;
                    }

                    case BaseWidget.display_devices:
                    	String[] arrFilter = DeviceTypeFilter.split("#:#", -1);
                        HashMap<String, String> loc = new HashMap<String, String>();

                        for (Map.Entry<String, DeviceInfo> entry : Registry.devMap.entrySet()) {
                            DeviceInfo dv = entry.getValue();
                            loc.put(dv.Location, dv.Location);
                        }

                        List<String> locAry = new ArrayList<String>();
                        for (Map.Entry<String, String> entry : loc.entrySet()) {
                            locAry.add(entry.getValue());
                        }
                        Collections.sort(locAry, strCompare);
                        for (String locS : locAry) {
                            ArrayList<Pair> pAry = new ArrayList<Pair>();

                            for (Map.Entry<String, DeviceInfo> entry : Registry.devMap.entrySet()) {
                                DeviceInfo dv = entry.getValue();
                                boolean ok = true;
                                if (! DeviceTypeFilter.equals("")) {

                                    ok = false;
                                    for(String s : arrFilter){
                                        if (s.equals(dv.dev_type_string)){
                                            ok = true;
                                        }
                                    }
                                }
                                if (!ok) {continue;}

                                if ((dv.misc & 0x20) == 0) {
                                    if (dv.Location2.equals(ListLocation2) || ListLocation2.equals("All Locations")) {
                                        if (dv.Location.equals(ListLocation1) || ListLocation1.equals("All Locations")) {
                                            if (dv.Location.equals(locS)) {

                                                Pair pv = new Pair();
                                                pv.Name = dv.Name;
                                                pv.Value = entry.getKey();
                                                pv.Tag = dv.Location;
                                                if (pv.Tag.equals("")) {
                                                    pv.Tag = "Unknown";
                                                }
                                                pAry.add(pv);
                                            }
                                        }
                                    }
                                }
                            }
                            if (pAry.size() > 0) {
                                Pair l = new Pair();
                                l.Name = locS;
                                l.Value = "LOC_HEADER";
                                l.Tag = "";

                                values.add(l);
                                Collections.sort(pAry, myCompName);
                                for (Pair pvr : pAry) {
                                    values.add(pvr);
                                }
                            }
                        }
                        if (values.size() == 0) {
                            Pair l = new Pair();
                            l.Name = "No Devices";
                            l.Value = "";
                            l.Tag = "";
                            values.add(l);
                        }
                        return values;

                    case BaseWidget.display_control:
                        DeviceInfo dv = Registry.devMap.get(this.ListDeviceRef);

                        if (dv != null) {
                            if (dv.Control != null) {
                                if (dv.Control.size() > 0) {
                                    for (CAPIControl cc : dv.Control) {
                                        if (cc.Label.equals("Toggle On/Off")) {
                                            continue;
                                        }
                                        Pair p = new Pair();
                                        p.Name = cc.Label;
                                        p.Value = cc.Label;
                                        p.Tag = "";
                                        values.add(p);
                                        if (cc.Label.equals(dv.Status.status)) {
                                        }
                                    }
                                }
                            }
                        }
                        return values;
                    default:
                        break;
                }
            } else if (ref == -603) { // energy

                switch (hsStatusDeSelKeynum1) {
                    case 1:
                        break;
                    case 3:
                        Utils.RefreshEnergyGraphs();
                        if (Registry.energyGraphsMap.size() > 0) {
                            for (Map.Entry<String, Pair> entry : Registry.energyGraphsMap.entrySet()) {
                                values.add(entry.getValue());
                            }
                            return values;
                        }
                        Pair none = new Pair();
                        none.Name = "None";
                        none.Value = "None";
                        values.add(none);
                        return values;

                    default:
                        if (Registry.energyMap.size() == 0) {
                            Pair p = new Pair();
                            p.Name = "None";
                            p.Value = "None";
                            values.add(p);
                            return values;
                        }
                        ArrayList<String> rootRefs = new ArrayList<String>();
                        for (Map.Entry<String, EnergyInfo> entry : Registry.energyMap.entrySet()) {
                            EnergyInfo ei = entry.getValue();
                            if (ei != null) {
                                if (!rootRefs.contains(String.valueOf(ei.ref_root))) {
                                    Pair p = new Pair();
                                    String devString = ei.Location2;
                                    if (!devString.equals("")) {
                                        devString = devString + " ";
                                    }
                                    devString = devString + ei.Location;
                                    if (!devString.equals("")) {
                                        devString = devString + " ";
                                    }
                                    devString = devString + ei.Name;
                                    p.Name = devString;
                                    p.Value = ei.key;
                                    values.add(p);
                                    rootRefs.add(String.valueOf(ei.ref_root));
                                }
                            }
                        }
                        return values;
                }

            } else if (ref == -602) { // cameras
                if (Registry.camMap.size() == 0) {
                    Pair none = new Pair();
                    none.Name = "None";
                    none.Value = "None";
                    values.add(none);
                    return values;
                }
                for (Map.Entry<String, CameraInfo> entry : Registry.camMap.entrySet()) {
                    CameraInfo ci = entry.getValue();
                    Pair p = new Pair();
                    p.Name = ci.CamName;
                    p.Value = String.valueOf(ci.CamID);
                    values.add(p);
                }
                return values;
            } else if (ref == -601) { // events
                if (!Utils.eventsLoaded) {
                    Utils.loadEvents();
                }
                switch (eventsDisplayMode) {
                    case 0:
                        Pair p = new Pair();
                        p.Name = "All Groups";
                        p.Value = "All Groups";
                        values.add(p);
                        HashMap<String, String> eventGroups = new HashMap<>();
                        for (Map.Entry<Integer, EventInfo> entry : Registry.eventMap.entrySet()) {
                            EventInfo dv = entry.getValue();
                            eventGroups.put(dv.Group, dv.Group);
                        }

                        for (Map.Entry<String, String> entry : eventGroups.entrySet()) {
                            String grp = entry.getValue();
                            if (!grp.equals("")) {
                                p = new Pair();
                                p.Name = grp;
                                p.Value = grp;
                                p.Tag = p.Name.substring(0, 1).toUpperCase();
                                if (!Utils.isAlpha(p.Tag)) {
                                    p.Tag = "123";
                                }
                                values.add(p);
                            }
                        }
                        eventGroups.clear();
                        Collections.sort(values, myCompName);
                        return values;
                    case 1:
                        for (Map.Entry<Integer, EventInfo> entry : Registry.eventMap.entrySet()) {
                            EventInfo ei = entry.getValue();
                            if (ListGroup.equals("All Groups") || ei.Group.equals(ListGroup)) {
                                p = new Pair();
                                p.Name = ei.Name;
                                p.Value = String.valueOf(ei.EvRef);
                                p.Tag = ei.Group;
                                values.add(p);
                            }
                        }
                        Collections.sort(values, myCompName);
                        return values;

                }

            }
            return null;
        } catch (Exception ex) {
            Log.d("HSTOUCH", "Error in getStatusValueArray: " + ex.getMessage());
            return null;
        }
    }


	
}
