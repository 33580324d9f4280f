/*
 * Shows a configurable list box as a RelativeLayout that holds one of several ListViews, and turns
 * a tap on a row into navigation, device control, music playback or an event trigger. setProperty
 * first stores the layout and style values as strings and numbers. The first Draw scales them,
 * builds the container and the ListViews chosen by hsStatusRefDeSel, and makes one of them
 * currentListView; each Draw then refills that list through a new PairAdapter. A row click goes to
 * processListBox, which changes the display mode fields, swaps the shown list with setView, and
 * redraws. Draw must have run before setView, the scroll methods or the selector methods, because
 * they all use rl and currentListView.
 */
package com.evravan.hstouch.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evravan.hstouch.R;
import com.evravan.hstouch.Registry;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Pair;
import com.evravan.utils.Utils;

import java.util.ArrayList;

public class ListBoxWidget extends BaseWidget {

	/**
	 * Property names are compared exactly and case-sensitively in setProperty, so the leading
	 * underscores in some of these keys are part of the name the caller must send.
	 */
	public static final String LEFT = "Left";
	public static final String TOP = "Top";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String ZORDER = "ZOrder";
	public static final String MEMBER_OF_GROUP_NAME = "MemberOfGroupName";
	public static final String FONT_NAME = "FontName";
	public static final String FONT_SIZE = "FontSize";
	public static final String FONT_STYLE = "FontStyle";
	public static final String FONT_COLOR = "FontColor";
	public static final String FONT_COLOR_SEL = "_FontColorSelected";
	public static final String FONT_STYLE_SEL = "FontStyleSelected";
	public static final String FONT_SIZE_SEL = "FontSizeSelected";
	public static final String FONT_NAME_SEL = "FontNameSelected";
	public static final String BACK_IMG_FILE = "BackImageSelected";
	public static final String BACK_COLOR = "BackColor";
	public static final String BACK_COLOR_SELECTED = "BackColorSelected";
	public static final String BORDER_STYLE = "_BorderStyle";
	public static final String KEEP_SEL_VISIBLE = "_KeepSelectionVisible";
	public static final String LINKED_LIST_ID = "LinkedListID";
	public static final String TEXT = "Text";
	public static final String FILTER = "_Filter";
	


	/**
	 * These are in unscaled units until the first Draw converts them once, guarded by the scaled
	 * flag; after that they are screen pixels.
	 */
	public int left;
	public int top;
	public int width;
	public int height;
	/**
	 * Colours arrive as decimal integer strings and are kept as packed ARGB ints, which go
	 * directly to setBackgroundColor, ColorDrawable and ColorStateList.
	 */
	public int backColor;
	public int backColorSelected;
	public int fontColor;
	public int fontColorSelected;
	public String text = "";
	
	/**
	 * Read in the click handler through Registry.getWidgetByID; the widget found there, if any,
	 * gets every selection made in this list.
	 */
	public double linkedListID;
	
	/**
	 * Returned by PairAdapter.getItemViewType, and must stay in the range 0 to getViewTypeCount()
	 * minus 1, as ArrayAdapter requires.
	 */
	private static final int VIEW_NORMAL = 0;
	private static final int VIEW_HEADER = 1;
	
	/**
	 * Stays null until the first Draw, and Draw uses that null to decide whether the one-time
	 * setup still has to run.
	 */
	public RelativeLayout rl;
	public ListView lvNormal;
	public ListView lvEventsGroups;
	public ListView lvEventsEvents;
	public ListView lvMusicCategories;
	public ListView lvMusicPlaylists;
	public ListView lvMusicGenres;
	public ListView lvMusicArtists;
	public ListView lvMusicAlbums;
	public ListView lvMusicTracks;
	public ListView lvDevicesLocations1;
	public ListView lvDevicesLocations2;
	public ListView lvDevicesDevices;
	public ListView lvDevicesControl;
	
	/**
	 * The list that is attached to rl. Draw fills it, the scroll methods move it, and
	 * syncSlidersToListBox reads its count and position; setView is where it gets switched.
	 */
	public ListView currentListView;
	
	public String zOrder = "Back";
	public String memberOfGroupName = "";
	public String fontName = "";
	public String fontSize = "";
	public String fontStyle = "";
	public String fontStyleSelected = "";
	public String fontSizeSelected = "";
	public String fontNameSelected = "";
	public String backImageFile= "";
	public String borderStyle = "";
	public boolean keepSelectionVisible;
	public String filter = "";
	
	public Activity gActivity;
	
	/**
	 * The music display mode that Music_Set_Selector_Back returns to. processListBox sets it on
	 * each forward step, and the Back handler walks it down one level at a time.
	 */
	public int BackTo;
	
	public int ListGenreTopIndex;
	public int ListArtistTopIndex;
	public int ListAlbumTopIndex;
	
	public boolean HideLocation2;
	
	/**
	 * The adapter most recently installed by Draw; processListBox and listViewDataChanged call
	 * notifyDataSetChanged on it so rows rebind without building a new adapter.
	 */
	private PairAdapter pairAdapter;
	
    /**
     * Static so the dialog's OK listener can read the selection after processListBox has returned,
     * which means they are shared by every list box and hold the last selection made in any of
     * them.
     */
    private static String triggerSelectedText = "";
    private static String triggerSelectedValue = "";
    
    /**
     * Parallel lists used as rows when hsStatusTypeDeSel is 1: entry i of selectText is the row
     * name and entry i of selectValue its value.
     */
    public ArrayList<String> selectText = new ArrayList<String>();
    public ArrayList<String> selectValue = new ArrayList<String>();
    public String selectedText = "";
    public String selectedValue = "";

	/**
	 * The base class sees every property first. A numeric value that fails to parse returns false
	 * and leaves the field as it was; for example ("Width", "abc") throws NumberFormatException.
	 * Names not matched here still return true.
	 */
	@Override
	public boolean setProperty(String name, String value) {

		super.setProperty(name, value);

		try {

			if (name.equals(LEFT)) {

				this.left = Integer.parseInt(value);

			} else if (name.equals(TOP)) {

				this.top = Integer.parseInt(value);

			} else if (name.equals(WIDTH)) {

				this.width = Integer.parseInt(value);

			} else if (name.equals(HEIGHT)) {

				this.height = Integer.parseInt(value);

			} else if (name.equals(ZORDER)) {
				this.zOrder = value;
			} else if (name.equals(MEMBER_OF_GROUP_NAME)) {
				this.memberOfGroupName = value;
			} else if (name.equals(FONT_NAME)) {
				this.fontName = value;
			} else if (name.equals(FONT_SIZE)) {
				this.fontSize = value;
			} else if (name.equals(FONT_STYLE)) {
				this.fontStyle = value;
			} else if (name.equals(FONT_COLOR)) {
				this.fontColor = Integer.parseInt(value);
			} else if (name.equals(FONT_COLOR_SEL)) {
				this.fontColorSelected = Integer.parseInt(value);
			} else if (name.equals(FONT_STYLE_SEL)) {
				this.fontStyleSelected = value;
			} else if (name.equals(FONT_SIZE_SEL)) {
				this.fontSizeSelected = value;
			} else if (name.equals(FONT_NAME_SEL)) {
				this.fontNameSelected = value;
			} else if (name.equals(BACK_IMG_FILE)) {
				this.backImageFile = value;
			} else if (name.equals(BACK_COLOR)) {
				this.backColor = Integer.parseInt(value);
			} else if (name.equals(BACK_COLOR_SELECTED)) {
				this.backColorSelected = Integer.parseInt(value);
			} else if (name.equals(BORDER_STYLE)) {
				this.borderStyle = value;
			} else if (name.equals(KEEP_SEL_VISIBLE)) {
				// Boolean.parseBoolean does not throw: any value other than "true", in any letter
				// case, gives false.
				this.keepSelectionVisible = Boolean.parseBoolean(value);
			} else if (name.equals(LINKED_LIST_ID)) {
				this.linkedListID = Double.parseDouble(value);
			} else if (name.equals(TEXT)) {
				this.text = value;
			} else if (name.equals(FILTER)) {
				this.filter = value;
			}

		} catch (Exception e) {
			return false;
		}

		return true;

	}

	/**
	 * Builds the widget's frame from the current scaled fields. When the widget belongs to a
	 * group, the group widget's left and top are added, so left 20 inside a group at left 100
	 * gives a margin of 120. Any exception returns null, and Draw then leaves the container's
	 * layout params unset.
	 */
	private RelativeLayout.LayoutParams setLayout() {
		try {

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					this.width, this.height);

			// put the newly calculated, scaled layout margins (reference to
			// screen top left) into a variable so they can be passed into the
			// margins change of the graphic
			lp.setMargins((this.left
					+ (this.memberOfGroupName.equals("") ? 0 : Registry
							.getGroupWidget(this.memberOfGroupName).left)),
					(this.top + (this.memberOfGroupName.equals("") ? 0 : Registry
							.getGroupWidget(this.memberOfGroupName).top)), 0, 0);

			lp.width = this.width;
			lp.height = this.height;

			return lp;

		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Puts the item at adapter position `position` 10 pixels below the top edge of the list, then
	 * updates the bound trackbars to match.
	 */
	public void scrollTo(int position, Activity activity)
	{
	 currentListView.setSelectionFromTop(position,10);
	 syncSlidersToListBox(activity);
	}
	
	public void scrollBy(int delta, Activity activity) {
		int visibleItems = getVisibleItems();
		int rowHeight = 0;
		
		if (visibleItems > 0)
		{
			// Estimates one row's height from the widget height. For example, a height of 400 with
			// 8 rows shown gives 50 px per row, so a delta of 2 scrolls 100 px. With no rows
			// shown, rowHeight stays 0 and nothing scrolls.
			rowHeight = this.height / visibleItems;
		}
		
		currentListView.smoothScrollBy(rowHeight * delta, 50);

		syncSlidersToListBox(activity);
	}
	
	/**
	 * Counts the attached row views. getLastVisiblePosition is an adapter position but getChildAt
	 * takes a child index, so indexes past the child count return null and are not counted. For
	 * example, with positions 10 to 17 on screen there are 8 children; the loop runs 0 to 17 and
	 * counts only 0 to 7, giving 8.
	 */
	private int getVisibleItems() {
		int visible = 0;
		for (int ix1 = 0; ix1 <= currentListView.getLastVisiblePosition(); ix1++) {
			if (currentListView.getChildAt(ix1 ) != null) {
				visible++;
			}
		}
		return visible;
	}
	

	/**
	 * The first call builds the container and lists; every call then refills currentListView when
	 * hsStatusTypeDeSel is 1 or 3. The return value is always rl, which holds whichever list is
	 * attached at that point.
	 */
	@Override
	public View Draw(boolean actOnHotspots,
			final Activity activity) {

		// calculate and set the left, top, width and height only
		// once so they remain constant
		if (this.rl == null) {

			// Draw is called again from inside itself and from setView, so this flag keeps the
			// position and size from being scaled more than once.
			if (!this.scaled) {
				this.top = Utils.fixSizeH(this.top);
				this.left = Utils.fixSizeW(this.left);
				this.width = Utils.fixSizeW(this.width);
				this.height = Utils.fixSizeH(this.height);
				this.scaled = true;
			}
			
		    this.gActivity = activity;
			
		    // The trackbars are synced only when scrolling comes to rest, not on every scroll
		    // frame, because onScroll does nothing.
		    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
	            @Override
		        public void onScrollStateChanged(AbsListView listView, int scrollState) {
		        	switch (scrollState) {
		        	case SCROLL_STATE_IDLE:
		        		syncSlidersToListBox(activity);
		        	break;
		        	}
		        }

	            @Override
		        public void onScroll(AbsListView view, int firstVisibleItem,
		           int visibleItems, int totalItems) {
		        }
		      };
			
			// One listener serves every ListView this widget creates, so all of them route taps
			// through processListBox for this widget and its linked list.
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position,
	                    long id) {
              
	            	try {
	            	    // A tap on the empty footer row gets no Pair back, so the exception that
	            	    // follows is swallowed and the tap does nothing.
	            	    Pair item = (Pair) parent.getItemAtPosition(position);
	            	    selectedText = item.Name;
	            	    selectedValue = item.Value;
	            	   
	            	    Object t = parent.getTag();
	            	            	    
	            	    if ( t != null)
	            	    {
		            	    //The tag holds the id of the list box the list view belongs to
		            	    BaseWidget b = Registry.getWidgetByID(Double.valueOf(t.toString()));
		            	    
		            	    if ((ListBoxWidget) b != null)
		            	    {
			            	    processListBox(selectedText,selectedValue,activity, false);
		            	    }

		            	    //Pass the selection on to the linked list box, if any
		            	    b = Registry.getWidgetByID(linkedListID);
		            	    if (b != null)
		            	    {
			            	    ListBoxWidget b1 = (ListBoxWidget) b;
			            	    b1.processListBox(selectedText,selectedValue,activity, true);
		            	    }
	            	    }
	            	    
	            	    //This clicked list box could have a self targeting action against it, so we need to process that here
	                    HandleAction(true, false, activity);
		            
	            } catch (Exception ex) {}
	            }
	        };
		

        // When setLayout returns null, the container keeps whatever layout params its parent gives
        // it.
        this.rl = new RelativeLayout(activity);
		RelativeLayout.LayoutParams lp = setLayout();
		if (lp != null)
			this.rl.setLayoutParams(lp);
		
		   // Background Image
        if (!this.backImageFile.equals("")) {
            try
            {
                // Drawable.createFromPath returns null for a file it cannot decode; in that case,
                // or on an exception, no background image is set.
                Drawable d = Drawable.createFromPath(FileUtils.getActualPath(this.backImageFile));
                 
                if (d != null) {
                	this.rl.setBackgroundDrawable(d);
                }
                 
            } catch(Exception ex) {}
        }
        	
     	// One divider drawable is shared by every list that sets a divider.
     	ColorDrawable divider = new ColorDrawable(Color.BLACK); 
        
			// hsStatusRefDeSel picks the set of lists to build. Only one list in each set is added
			// to rl here; the others stay detached until setView attaches them.
			switch (this.hsStatusRefDeSel) {
			case -601:
				
				this.lvEventsGroups = new ListView(activity);
				// A cache colour hint of 0 makes the list draw a transparent background while
				// scrolling, so the container's colour or image shows through.
				this.lvEventsGroups.setCacheColorHint(0);
				this.lvEventsGroups.setTag(this.id);
				this.lvEventsGroups.setOnItemClickListener(itemClickListener);
				this.lvEventsGroups.setOnScrollListener(scrollListener);
				this.lvEventsGroups.setDivider(divider);
				this.lvEventsGroups.setDividerHeight(1);
				// The empty footer view, with footer dividers enabled, makes a divider draw under
				// the last real row.
				this.lvEventsGroups.setFooterDividersEnabled(true);
				View footerView = new View(activity);
				this.lvEventsGroups.addFooterView(footerView, null, true);
				
				this.lvEventsEvents = new ListView(activity);
				this.lvEventsEvents.setCacheColorHint(0);
				this.lvEventsEvents.setTag(this.id);
				this.lvEventsEvents.setOnItemClickListener(itemClickListener);
				this.lvEventsEvents.setOnScrollListener(scrollListener);
				this.lvEventsEvents.setDivider(divider);
				this.lvEventsEvents.setDividerHeight(1);
				this.lvEventsEvents.setFooterDividersEnabled(true);
				footerView = new View(activity);
				this.lvEventsEvents.addFooterView(footerView, null, true);
				
				this.rl.addView(this.lvEventsGroups);
				
				this.currentListView = this.lvEventsGroups;
			
			break;
			case -409:
				
				// In this branch the six music lists get no divider or footer settings, unlike the
				// other branches.
				this.lvMusicCategories = new ListView(activity);
				this.lvMusicCategories.setCacheColorHint(0);
				this.lvMusicCategories.setTag(this.id);
				this.lvMusicCategories.setOnItemClickListener(itemClickListener);
				this.lvMusicCategories.setOnScrollListener(scrollListener);
				
				this.lvMusicPlaylists = new ListView(activity);
				this.lvMusicPlaylists.setCacheColorHint(0);
				this.lvMusicPlaylists.setTag(this.id);
				this.lvMusicPlaylists.setOnItemClickListener(itemClickListener);
				this.lvMusicPlaylists.setOnScrollListener(scrollListener);
				
				this.lvMusicGenres = new ListView(activity);
				this.lvMusicGenres.setCacheColorHint(0);
				this.lvMusicGenres.setTag(this.id);
				this.lvMusicGenres.setOnItemClickListener(itemClickListener);
				this.lvMusicGenres.setOnScrollListener(scrollListener);
				
				this.lvMusicArtists = new ListView(activity);
				this.lvMusicArtists.setCacheColorHint(0);
				this.lvMusicArtists.setTag(this.id);
				this.lvMusicArtists.setOnItemClickListener(itemClickListener);
				this.lvMusicArtists.setOnScrollListener(scrollListener);
				
				this.lvMusicAlbums = new ListView(activity);
				this.lvMusicAlbums.setCacheColorHint(0);
				this.lvMusicAlbums.setTag(this.id);
				this.lvMusicAlbums.setOnItemClickListener(itemClickListener);
				this.lvMusicAlbums.setOnScrollListener(scrollListener);
				
				this.lvMusicTracks = new ListView(activity);
				this.lvMusicTracks.setCacheColorHint(0);
				this.lvMusicTracks.setTag(this.id);
				this.lvMusicTracks.setOnItemClickListener(itemClickListener);
				this.lvMusicTracks.setOnScrollListener(scrollListener);
				
				// fill the categories and genres lists up front, then show the artists list
			    this.currentListView = this.lvMusicCategories;
			    // The real display mode is saved, then set to 0 and 1 so that the two nested Draw
			    // calls fill the categories and genres lists. rl is already non-null at this
			    // point, so those calls skip setup and only refill. The saved mode is put back
			    // afterwards. The nested calls fill rows only when hsStatusTypeDeSel is 1 or 3.
			    int dispMode = this.musicDisplayMode; 
			    this.musicDisplayMode = 0;
				this.Draw(false, activity);
				
				this.currentListView = this.lvMusicGenres;
				this.musicDisplayMode = 1;
				this.Draw(false, activity);
				
				this.rl.addView(this.lvMusicArtists);
				this.currentListView = this.lvMusicArtists;
				this.musicDisplayMode = dispMode;
				
				this.BackTo = 0;
			
			break;
			case -600:
				
				// All four device lists have the same settings, with a 10 pixel minimum height;
				// the first list shown is lvDevicesLocations2.
				this.lvDevicesLocations1 = new ListView(activity);
				this.lvDevicesLocations1.setCacheColorHint(0);
				this.lvDevicesLocations1.setTag(this.id);
				this.lvDevicesLocations1.setOnItemClickListener(itemClickListener);
				this.lvDevicesLocations1.setOnScrollListener(scrollListener);
				this.lvDevicesLocations1.setDivider(divider);
				this.lvDevicesLocations1.setDividerHeight(1);
				this.lvDevicesLocations1.setMinimumHeight(10);
				this.lvDevicesLocations1.setFooterDividersEnabled(true);
				View footerView10 = new View(activity);
				this.lvDevicesLocations1.addFooterView(footerView10, null, true);
				
				this.lvDevicesLocations2 = new ListView(activity);
				this.lvDevicesLocations2.setCacheColorHint(0);
				this.lvDevicesLocations2.setTag(this.id);
				this.lvDevicesLocations2.setOnItemClickListener(itemClickListener);
				this.lvDevicesLocations2.setOnScrollListener(scrollListener);
				this.lvDevicesLocations2.setDivider(divider);
				this.lvDevicesLocations2.setDividerHeight(1);
				this.lvDevicesLocations2.setMinimumHeight(10);
				this.lvDevicesLocations2.setFooterDividersEnabled(true);
				View footerView11 = new View(activity);
				this.lvDevicesLocations2.addFooterView(footerView11, null, true);
				
				this.lvDevicesDevices = new ListView(activity);
				this.lvDevicesDevices.setCacheColorHint(0);
				this.lvDevicesDevices.setTag(this.id);
				this.lvDevicesDevices.setOnItemClickListener(itemClickListener);
				this.lvDevicesDevices.setOnScrollListener(scrollListener);
				this.lvDevicesDevices.setDivider(divider);
				this.lvDevicesDevices.setDividerHeight(1);
				this.lvDevicesDevices.setMinimumHeight(10);
				this.lvDevicesDevices.setFooterDividersEnabled(true);
				View footerView12 = new View(activity);
				this.lvDevicesDevices.addFooterView(footerView12, null, true);
				
				this.lvDevicesControl = new ListView(activity);
				this.lvDevicesControl.setCacheColorHint(0);
				this.lvDevicesControl.setTag(this.id);
				this.lvDevicesControl.setOnItemClickListener(itemClickListener);
				this.lvDevicesControl.setOnScrollListener(scrollListener);
				this.lvDevicesControl.setDivider(divider);
				this.lvDevicesControl.setDividerHeight(1);
				this.lvDevicesControl.setMinimumHeight(10);
				this.lvDevicesControl.setFooterDividersEnabled(true);
				View footerView13 = new View(activity);
				this.lvDevicesControl.addFooterView(footerView13, null, true);
				
			
				this.rl.addView(this.lvDevicesLocations2);
				
				this.currentListView = this.lvDevicesLocations2;
			
			break;
			default:
				
				// Any other status ref value gets a single plain list.
				this.lvNormal = new ListView(activity);
				this.lvNormal.setCacheColorHint(0);
				this.lvNormal.setTag(this.id);
				this.lvNormal.setOnItemClickListener(itemClickListener);
				this.lvNormal.setOnScrollListener(scrollListener);
				this.lvNormal.setDivider(divider);
				this.lvNormal.setDividerHeight(1);
				this.lvNormal.setFooterDividersEnabled(true);
				View footerView20 = new View(activity);
				this.lvNormal.addFooterView(footerView20, null, true);
				
				this.rl.addView(this.lvNormal);
				
				this.currentListView = this.lvNormal;
			
				break;
			}
			            	
        	// set the background colour
			this.rl.setBackgroundColor(this.backColor);
        
		} else {
		    Log.d("HSTouch", "Drawing existing listview");
		}
        
		// Type 3 takes its rows from getStatusValueArray for the current music display mode. Type
		// 1 takes them from the selectText and selectValue lists. Any other type leaves the
		// current rows in place.
		if ((this.hsStatusTypeDeSel == 1) || 
			(this.hsStatusTypeDeSel == 3)) {
					
			ArrayList<Pair> rows = null;
						
			if (this.hsStatusTypeDeSel == 3) {
				rows = this.getStatusValueArray(false, this.musicDisplayMode, activity);
			} else if (this.hsStatusTypeDeSel == 1) {
				
				// Reads selectValue at each index of selectText, so selectValue must be at least
				// as long as selectText.
				int selectCount = this.selectText.size();
				
				if (selectCount > 0)
				{
					rows = new ArrayList<Pair>();
					
					for (int ix1 = 0; ix1 < selectCount; ix1++)
					{
						Pair p = new Pair();
						p.Name = this.selectText.get(ix1);
						p.Value = this.selectValue.get(ix1);
						p.Tag = "";
						rows.add(p);
					}
				}
				
			}
			
			
			// An empty result is treated the same as no result: both end up as the single "No
			// Data" row.
			if (rows != null && rows.size() == 0)
			{
				rows = null;
			}

			if (rows == null) {

				rows = new ArrayList<Pair>();

				Pair p = new Pair();
				p.Name = "No Data";
				p.Value = "No Data";
				p.Tag = "";
				rows.add(p);

			} 
					
			// Filters by row Name. For example, filter "Z*" applied to rows "Abba" and "Beck"
			// leaves no rows, and the check below then puts the "No Data" row back.
			if (!this.filter.equals("")) {
				ArrayList<Pair> filteredRows = new ArrayList<Pair>();

				for (Pair op : rows) {
					if (filterMatch(op.Name, this.filter)) {
						filteredRows.add(op);
					}
				}

				rows = filteredRows;
			}
				
			if (rows.size() == 0) {
				Pair p = new Pair();
				p.Name = "No Data";
				p.Value = "No Data";
				p.Tag = "";
				rows.add(p);
				}
					    			
			// UpdateModeDisplay runs for every negative status ref except the music tracks mode 4.
			if (this.hsStatusRefDeSel < 0
					&& !(this.hsStatusRefDeSel == -409 
					    && this.musicDisplayMode == 4)) {
					UpdateModeDisplay(activity);
			}
				
	    						
	    	try
	    	{
	    		// Row layout comes entirely from the overridden getView, so resource id 0 is never
	    		// inflated. A new adapter is installed on each refill and kept for later
	    		// notifyDataSetChanged calls.
	    		PairAdapter adapter = new PairAdapter(activity, 0, rows);
	    		currentListView.setAdapter(adapter);
	    		pairAdapter = adapter;
	    	}
	    	catch (Exception e1) {}
				
			// The row count may have changed, so every bound trackbar gets a new maximum and
			// value.
			syncSlidersToListBox(activity);
		
		}	
		
		return this.rl;
	}
	
	/**
	 * Finds every HS_TrackBar whose change actions include a level up or level down aimed at this
	 * widget's id. For each one it sets the maximum to the list count and the value to the first
	 * visible position, or to the maximum once the last row is in view. For example, with a count
	 * of 30, a top of 25 and 6 visible rows, 25 + 6 = 31 is at least 30, so the value is 30. Each
	 * trackbar is then redrawn.
	 */
	public void syncSlidersToListBox(Activity activity) {
		try
		{
			for (BaseWidget w: Registry.widgetList) {
				if (w.widgetType.equals("HS_TrackBar")) {
					for (TouchAction a : w.actionsChange) {
						if (a.action == TouchAction.Actions.Control_AdjustLevelUp || a.action == TouchAction.Actions.Control_AdjustLevelDown) {
							if (a.actionControlID == this.id) {
							   // getCount comes from the adapter attached to the list, including
							   // the footer row.
							   int max = this.currentListView.getCount();
							   int top = this.currentListView.getFirstVisiblePosition();
							   int visible = getVisibleItems();
							   ((TrackbarWidget)w).maximum = max;
							   if (top + visible >= max) {
							     ((TrackbarWidget)w).value = max;
							   } else {
								 ((TrackbarWidget)w).value = top;   
							   }
							   w.Draw(false, activity);
							}
						}
					}
				}
			}
		} catch (Exception ex1) {}
	}
	
	/**
	 * Attaches lv as the only list in rl. dir 1 slides the old list right and the new one left,
	 * dir 2 does the reverse, and 0 or any other value gives no animation. When draw is true the
	 * new list is refilled. Before the first Draw, rl is null and the exception is swallowed.
	 */
	public void setView(ListView lv, Activity activity, boolean draw, int dir)
	{
		try
		{
		
			this.rl.removeAllViews();
			
			switch (dir)
			{
			case 0:
				break;
			case 1:
				if (this.currentListView != null) {
				    this.currentListView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_right));
				}
				lv.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_left));
				break;
			case 2:
				if (this.currentListView != null) {
				    this.currentListView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_left));
				}
				lv.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_right));
				break;	
			}
			
			
			// currentListView must change before Draw, because Draw fills whichever list
			// currentListView points to.
			this.currentListView = lv;
			this.rl.addView(lv);
			
			if (draw)
			{
			    Draw(false, activity);
			}
						
		} 
		catch (Exception ex2) {}
		
	}
	
	/**
	 * A positive status ref writes the selected value to the device. A negative one moves through
	 * that ref's list modes or acts on the selection. Zero only rebinds the rows so the check
	 * image follows selectedText. UpdateModeDisplay runs last; any exception is logged and skips
	 * it.
	 */
	private void processListBox(String selectText, String selectValue, Activity activity, boolean isLinked)
	{
	
		try {

		  if (this.hsStatusRefDeSel > 0)
		  {
			  if (!supressActionAssociation) {
			    // The value must parse as an integer; a "No Data" row throws here, the exception
			    // is logged, and nothing is written.
			    Utils.SetDeviceValue(this.hsStatusRefSel, Integer.parseInt(selectValue));
			  }
		  }
		  else if (this.hsStatusRefDeSel < 0)
		  {
			  switch (this.hsStatusRefDeSel)
		      {
			    case -600:
		        {
			    	 // The device lists move forward one level per tap: location2, then location1,
			    	 // then devices, then either a device screen or the device's control list.
			    	 switch (this.deviceDisplayMode)
			         {
			         case display_location2:
			        	 this.ListLocation2 = selectText;
			        	 this.deviceDisplayMode = display_location1;
			        	 setView(this.lvDevicesLocations1, activity, true, 1);
			         break;
			         case display_location1:
			        	this.ListLocation1 = selectText;
			        	this.deviceDisplayMode = display_devices;     
			            setView(this.lvDevicesDevices, activity, true, 1);
			         break;
			         case display_devices:
			         {
			        	//need to show the screen that corresponds to the selected device's ref
			        	//the selected value contains the devif of the device
				    	String screenName = "";
			        	
			        	this.ListDeviceRef = selectValue;
			        		        	
			        	// An empty screen name means BuildSpecialScreen found no screen; only then
			        	// does the control list open. A linked call never shows a screen.
			        	screenName = Utils.BuildSpecialScreen(this.ListDeviceRef, "", activity, 0);
				    	if (!screenName.equals(""))
				    	{
				    	   if (!isLinked) {
				    	     this.showScreen(screenName,false,true,false,activity);
				    	   }
				    	}
				    	else
				    	{
				    		//no screen for this device, so show its control list
				    		this.deviceDisplayMode = display_control;
				    		setView(this.lvDevicesControl, activity, true, 1);
				    	}
			         }
			         break;
			         case display_control:
			        	if (!supressActionAssociation) {
				        	
				        	// Every control whose Label equals the tapped text is sent, so
				        	// controls that share a label are all sent. substring(1) drops the
				        	// first character of the stored key before parsing, so a key like
				        	// "K12" gives device 12.
				        	DeviceInfo di1 = Registry.devMap.get(this.ListDeviceRef);
				        	
				        	if (di1 != null)
				        	{
				        		if (di1.Control != null)
				        		{
				        		
					        		for (CAPIControl c : di1.Control)
					        		{
					        			if (c.Label.equals(selectText))
					        			{
					        				Utils.ControlDevice(Integer.parseInt(this.ListDeviceRef.substring(1)), c.ControlData, c.ControlValue, c.ControlType, c.Label);
					        			}
					        		}
				        		}
				        	}
			        	
			        	}
				     break;
			         }
		        }  	
			    break;
			    // Opens the meter screen when one is built, then continues into the -602 branch
			    // below with the same value.
			    case -603:
			    	
			    	try {
			    	  if (!selectValue.equals(""))	
			          {
			    		 String meterName = Utils.BuildSpecialScreen(selectValue, "energy_viewer", activity, 0);
			    		 
			    		 if (!meterName.equals(""))
			    		 {
			    	       this.showScreen(meterName, false, true, false, activity);
			    		 }
			          }
			    	
			    	} catch (Exception ex2) {}
			    	
			    	// falls through to the device screen lookup
			    case -602:
			
			      	try
				    {
				    	// A value that does not parse, or is 0 or less, opens nothing; the
				    	// exception is swallowed inside this branch.
				    	if (Integer.parseInt(selectValue) > 0)
				    	{
				    		String screenName = Utils.BuildSpecialScreen("", "", activity, Integer.parseInt(selectValue));
				    	
				    		if (!screenName.equals(""))
				    		{
				    		  this.showScreen(screenName,false,true,false,activity);
				    		}
				    	}
				    } catch (Exception ex) {}
				    
			    break;
			    case -601:
			    	
			    	// Mode 0 stores the tapped group and opens the events list. Mode 1 asks before
			    	// triggering the tapped event, and asks only when a screen whose lower-cased
			    	// title equals screenName is currently shown.
			    	switch (this.eventsDisplayMode)
			        {
			          case 0:
			        
			        	  this.ListGroup = selectText;
			        	  this.eventsDisplayMode = 1;
			        	  setView(this.lvEventsEvents, activity, true, 1);
			        	
			          break;
			          case 1:
			        	  
			        	  //Process the event trigger
			        	  
			        	  boolean found = false;
			        	  
			        	  for (Screen s : Registry.screens)
			        	  {
			        		 if (this.screenName.equals(s.screenTitle.toLowerCase()))
			        		 {
			        		    if (s.rl.isShown())
			        		    {
			        		      found = true;
			        		    }
			        		 }
			        	  }
			        	  
			        	  triggerSelectedText = selectText; 
			        	  triggerSelectedValue = selectValue;
			        	  
			        	  if (found)
					      {
			                  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					    	  builder.setMessage("Run Event?")
					    	         .setCancelable(false)
					    	         .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					    	             @Override
					    	             public void onClick(DialogInterface dialog, int id) {
					    	                     Utils.TriggerEvent(Integer.parseInt(triggerSelectedValue), triggerSelectedText); 
					    	                 }
					    	         })
					    	         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    	             @Override
					    	             public void onClick(DialogInterface dialog, int id) {
					    	                   dialog.cancel();
					    	               }

									});
					    	AlertDialog alert = builder.create();
					    				    	
					    	alert.show();
					      
			              }
			        	  
			       break;
			       }
			    break;
			    case -409:
			    	
			    	// The music lists go categories 0, genres 1, artists 2, albums 3, tracks 4 and
			    	// playlists 5. Each forward step stores the level to go back to in BackTo and
			    	// the filter in use in a List*Filter field, then clears filter for the next
			    	// list, so Back can put the previous filter back.
			    	switch (this.musicDisplayMode)
			        {
			          case 0:
			        	 
			        	  this.BackTo = 0;
			        	  this.ListCategories = selectText;
			        	  
			        	  if (selectText.equals("Genres"))
					      {  	  
			        		this.musicDisplayMode = 1;
			        		this.filter = "";
					      	setView(this.lvMusicGenres, activity, true, 1);
					     }
			        	  else
			        	  {
			        		 if (selectText.equals("Artists"))
			        		 {
			        			 this.ListGenre = "All Genres";
			        			 this.ListGenreFilter = this.filter;
			        			 this.musicDisplayMode = 2;
			        			 setView(this.lvMusicArtists, activity, true, 1);
			        		 }
			        		 else if (selectText.equals("Albums"))
			        		 {
			        			 this.ListArtist = "All Artists";
			        			 this.ListArtistFilter = this.filter;
			        			 this.musicDisplayMode = 3;
			        			 setView(this.lvMusicAlbums, activity, true, 1);
			        		 }
			        		 else if (selectText.equals("Playlists"))
			        		 {
			        			 this.musicDisplayMode = 5;
			        			 setView(this.lvMusicPlaylists, activity, true, 1);
			        		 }
			        		 else if (selectText.equals("Tracks"))
			        		 {
			        			 this.ListArtist = "All Artists";
			        			 this.ListAlbum = "All Albums";
			        			 this.ListGenre = "All Genres";
			        			 this.ListPlaylist = "";
			        			 
			        			 this.ListAlbumFilter = this.filter;
			        			 this.musicDisplayMode = 4;
			        			 
			        			 setView(this.lvMusicTracks, activity, true, 1);
			        		 }
			        	  }
			       break;
			          case 1:
			        	
			        	  this.BackTo = 1;
			        	  this.ListGenre = selectText;
			        	  this.ListGenreFilter = this.filter;
			        	  this.musicDisplayMode = 2;
			        	  this.filter = "";
			        	  setView(this.lvMusicArtists, activity, true, 1);
			        	
			       break;
			       case 2:

			    	 this.BackTo = 2;
			    	 this.ListArtist = selectText;
					 this.ListArtistFilter = this.filter;
					 this.musicDisplayMode = 3;
					 this.filter = "";
					 setView(this.lvMusicAlbums, activity, true, 1);
					
				  break;
				  case 3:
				   
					 this.BackTo = 3;
					 this.ListAlbum = selectText;
					 this.ListAlbumFilter = this.filter;
					 this.musicDisplayMode = 4;
					 this.filter = "";
					 setView(this.lvMusicTracks, activity, true, 1);
					 
				   break;
				   case 4:
				    
					 // Tapping a track plays music and opens the Now Playing screen. With a
					 // playlist chosen, the playlist and track go in their own argument slots.
					 // Otherwise any "All ..." choice becomes an empty string. A track tapped with
					 // nothing else chosen goes in the seventh argument instead of the last one.
					 if (!supressActionAssociation) {
					   this.BackTo = 3;
				       if (!this.ListPlaylist.equals(""))
				       {
				    	   if (selectText.equals("All Tracks"))
				    	   {
				    	     Utils.playMusic(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2,
								"", "", this.ListPlaylist, "", "", "", "", "");	  
				    	   }
				    	   else
				    	   {
				    		 Utils.playMusic(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2,
								"", "", this.ListPlaylist, "", "", "", "", selectText);	  	     
				    	   }
				       }
				       else
				       {
				    	  String artist = "";
				    	  String album = "";
				    	  String genre = "";
				    	  
				    	  if (this.ListArtist.equals("All Artists"))
				    	  {
				    		  artist = "";
				    	  }
				    	  else
				    	  {
				    		  artist = this.ListArtist;
				    	  }
				    	  
				    	  if (this.ListAlbum.equals("All Albums"))
				    	  {
				    		  album = "";
				    	  }
				    	  else
				    	  {
				    		  album = this.ListAlbum;
				    	  }
				    	  
				    	  if (this.ListGenre.equals("All Genres"))
				    	  {
				    		  genre = "";
				    	  }
				    	  else
				    	  {
				    		  genre = this.ListGenre;
				    	  }
				    	  
				    	  if (selectText.equals("All Tracks"))
			    		  {
				    		 Utils.playMusic(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2,
									artist, album, "", genre, "", "", "", "");
				    		 
			    		  }
			    		  else
			    		  {    
				    		  if (artist.equals("") && album.equals("") && genre.equals(""))
				    		  {
				    		     Utils.playMusic(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2,
									"", "", "", "", selectText, "", "", "");
				    		 	 
				    		  }
				    		  else
				    		  {
				    			 Utils.playMusic(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2,
										artist, album, "", genre, "", "", "", selectText);
				    		  }
				    		  
			    		  }
			    	   }
				        
				       Utils.BuildScreen("Now Playing", activity, 3, false, false);
				    }
				      
				 break;
				 case 5:
				    
					 this.BackTo = 0;
					 this.ListPlaylist = selectText;
					 this.musicDisplayMode = 4;
					 setView(this.lvMusicTracks, activity, true, 1);
					 
				   break;
			       
			        }
			       
			    break;
			    case -408:
			    	   
			    	// Only the first piece of the split value is sent with music command 17.
			    	String[] temp = selectValue.split("\\\\\\\\\\\\\\\\\\\\\\\\");
			    	if (temp != null) {
			    		selectValue = temp[0];
			    		Utils.MusicCommand(this.hsStatusDeSelKeyString, this.hsStatusDeSelKeynum2, 17, selectValue);
			    	}
			    	
			    break;
			    	
		      }
					  							
		  }
		  else
		  {  
			   // Status ref 0 has no device and no modes, so the rows are only rebound; the
			   // default row binding then moves the check image to the tapped name.
			   pairAdapter.notifyDataSetChanged();
		  }
			  
		  this.UpdateModeDisplay(activity);
		      } catch (Exception e) {
		    	  	  Log.d("HSTOUCH", "Error in processListBox: " + e.getMessage());
		      }
	    	
	}
	
	/**
	 * Rebinds rows only while the current list is visible. Before any Draw the adapter or list is
	 * null, and that exception is logged.
	 */
	public void listViewDataChanged() {
		
		try {
		 if (currentListView.getVisibility() == View.VISIBLE)
		 {
		   pairAdapter.notifyDataSetChanged();
		 }
		} catch (Exception e) {
			Log.d("HSTOUCH", "Error in listViewDataChanged: " + e.getMessage());
		
		}
	}
	
	/**
	 * Builds each row as a RelativeLayout whose children are found by fixed ids: 100 for the main
	 * text, 101 for status text, 103 for the device icon, 104 for header text and 113 for the
	 * check image.
	 */
	private class PairAdapter extends ArrayAdapter<Pair> {

		private ArrayList<Pair> items;

		public PairAdapter(Context context, int textViewResourceId,
				ArrayList<Pair> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep ListView from handing a header row's view to a normal row or a
			// normal row's view to a header.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			
			try {
		    // A row whose Value is "LOC_HEADER" is drawn as a header. A null Value throws and is
		    // treated as a normal row.
		    return items.get(position).Value.equals("LOC_HEADER") ? VIEW_HEADER : VIEW_NORMAL;
			} catch (Exception ex) { return VIEW_NORMAL; }
		}

		/**
		 * Builds the row's child views only when there is no recycled view, binds the Pair on
		 * every call, and then sets the press colours. Any exception, such as fontSize not parsing
		 * as a float, returns an empty View.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {

			View v = convertView;
			
			Pair o = items.get(position);
			
			int listBoxItemType = getItemViewType(position);
			
			if (v == null) {
				v = new RelativeLayout(gActivity);
				TextView tv;
				switch (listBoxItemType) {
				case VIEW_HEADER:
					tv = new TextView(gActivity);
					tv.setId(104);
					tv.setPadding((int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH), (int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH));
					// Text size is fontSize times the app's fontScaling, passed through
					// fixSizeFont and given in pixels; a fontSize of 12 with scaling 1.5 passes 18
					// to fixSizeFont.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont(Float.parseFloat(fontSize)*Registry.getAppData().fontScaling));
					tv.setTextColor(Color.BLACK);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setBackgroundColor(Color.LTGRAY);
					tv.setWidth(width);
					((RelativeLayout) v).addView(tv);
					break;
				case VIEW_NORMAL:
					
					   // The normal case has no break at its end, so after these per-ref views are
					   // added, control also runs the default branch and adds its own text view
					   // and check image.
					   switch (hsStatusRefDeSel)
					    {
					    	case -601:
					    	case -409:
					    		tv = new TextView(gActivity);
								tv.setId(100);
								// This padding is raw pixels, while the other row kinds scale
								// their padding by Utils.scaleW and Utils.scaleH.
								tv.setPadding((10), (10), (10), (10));
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont((Float.parseFloat(fontSize)*Registry.getAppData().fontScaling)));
								tv.setTextColor(fontColor);
								tv.setWidth(width);
	            				
								if (fontStyle.equals("Bold"))
	            				 {
	            				  tv.setTypeface(null, Typeface.BOLD);
	            				 }
	            				 else if (fontStyle.equals("Bold Italic"))
	            				 {
	            				   tv.setTypeface(null, Typeface.BOLD_ITALIC);	            					
	            				 }
								
				    		    ((RelativeLayout) v).addView(tv);
					    	break;
					    	case -600:
					    		 switch (deviceDisplayMode)
					             {
					    		  // display_location2 falls through, so both location modes use
					    		  // the same single-text row.
					    		  case display_location2:
					    			  
					    			  case display_location1:
					    				  tv = new TextView(gActivity);
										  tv.setId(100);
										  tv.setPadding((int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH), (int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH));
										  tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont((Float.parseFloat(fontSize)*Registry.getAppData().fontScaling)));
										  tv.setTextColor(fontColor);
										  
										  if (fontStyle.equals("Bold"))
			            				  {
			            				   tv.setTypeface(null, Typeface.BOLD);
			            				  }
			            				  else if (fontStyle.equals("Bold Italic"))
			            				  {
			            				   tv.setTypeface(null, Typeface.BOLD_ITALIC);	            					
			            				  }
										  
										  tv.setWidth(width);
										  ((RelativeLayout) v).addView(tv);
									      break;
					    			  case display_devices:
					    			  {
					    				    // Device rows stack the name, a blue bold status line
					    				    // and an icon sized from the scaled font. For example,
					    				    // sm = 20 makes the icon 40 by 40 and the name's left
					    				    // padding 20 plus 50 times scaleW.
					    				    float sm = Utils.fixSizeFont((Float.parseFloat(fontSize)*Registry.getAppData().fontScaling));
					    					
					    				    tv = new TextView(gActivity);
											tv.setId(100);
											tv.setPadding((int) sm + (int)(50.0f * Utils.scaleW), (int)(5.0f * Utils.scaleH), (int)(10.0f * Utils.scaleH), (int)(5.0f * Utils.scaleH));
											tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm);
											tv.setTextColor(fontColor);
											tv.setSingleLine();
											tv.setEllipsize(TextUtils.TruncateAt.END);
											tv.setWidth(width);
											
											if (fontStyle.equals("Bold"))
				            				 {
				            				  tv.setTypeface(null, Typeface.BOLD);
				            				 }
				            				 else if (fontStyle.equals("Bold Italic"))
				            				 {
				            				   tv.setTypeface(null, Typeface.BOLD_ITALIC);	            					
				            				 }
											
											((RelativeLayout) v).addView(tv);
											
										    tv = new TextView(gActivity);
											tv.setId(101);
											tv.setPadding((int)(50.0f * Utils.scaleW + sm), (int)(10.0f * Utils.scaleW + sm), (int)(20.0f * Utils.scaleW), (int)(5.0f * Utils.scaleH));
											tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm);
											tv.setTextColor(Color.BLUE);
											tv.setSingleLine();
											tv.setEllipsize(TextUtils.TruncateAt.END);
											tv.setTypeface(null, Typeface.BOLD);
											
											((RelativeLayout) v).addView(tv);
											
											ImageView iv = new ImageView(gActivity);
											iv.setId(103);
											RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((int)(sm * 2)), (int)(sm * 2));
											lp.setMargins((int)(10.0f * Utils.scaleW),(int)(15.0f * Utils.scaleH),0,0);
											iv.setLayoutParams(lp);
											
											((RelativeLayout) v).addView(iv);
					    			  }
					    			  break;
					    			  case display_control:
					    			  {
					    				  tv = new TextView(gActivity);
										  tv.setId(100);
										  tv.setPadding((int)(60.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH), (int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH));
										  tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont(Float.parseFloat(fontSize)*Registry.getAppData().fontScaling));
										  tv.setTextColor(fontColor);
										  tv.setWidth(width);
										  
										  if (fontStyle.equals("Bold"))
			            				  {
			            				    tv.setTypeface(null, Typeface.BOLD);
			            				  }
			            				  else if (fontStyle.equals("Bold Italic"))
			            				  {
			            				    tv.setTypeface(null, Typeface.BOLD_ITALIC);	            					
			            				  }
										  
				    				      ((RelativeLayout) v).addView(tv);
				    				      
				    				      // The 16 by 16 check image is pushed down by half of the
				    				      // font size plus 20. A size of 24 gives a top margin of
				    				      // 22; this size leaves out fontScaling.
				    				      float sm2 = Utils.fixSizeFont(Float.parseFloat(fontSize));
				    				      
						    			  ImageView iv = new ImageView(gActivity);
										  iv.setId(113);
										  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(16, 16);
										  lp.setMargins(10, ((int) sm2 + 20) / 2, 10, 10);
										  iv.setLayoutParams(lp);
											
										  ((RelativeLayout) v).addView(iv);
					    			  }
					    		      break;
					    		     }
					    	break;
					   	}
					// every normal row also gets the default text and check image
				default:
					    		 
					    		    tv = new TextView(gActivity);
									tv.setId(100);
									tv.setPadding((int)(60.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH), (int)(10.0f * Utils.scaleW), (int)(10.0f * Utils.scaleH));
									tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.fixSizeFont(Float.parseFloat(fontSize)*Registry.getAppData().fontScaling));
									tv.setTextColor(fontColor);
									tv.setWidth(width);
									
									if (fontStyle.equals("Bold"))
				            				 {
				            				  tv.setTypeface(null, Typeface.BOLD);
				            				 }
				            				 else if (fontStyle.equals("Bold Italic"))
				            				 {
				            				   tv.setTypeface(null, Typeface.BOLD_ITALIC);	            					
				            				 }
				            				
				            				 ((RelativeLayout) v).addView(tv);
								    				      
				            		        // Same placement as above, but x includes fontScaling,
				            		        // so the check image moves down as that scaling grows.
				            		        float x = Utils.fixSizeFont((Float.parseFloat(fontSize)*Registry.getAppData().fontScaling));
				            		    			      
				    			
				            	    ImageView iv1 = new ImageView(gActivity);
											iv1.setId(113);
											RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(16, 16);
											lp1.setMargins(10, ((int) x + 20) / 2, 10, 10);
											iv1.setLayoutParams(lp1);
						    			
											((RelativeLayout) v).addView(iv1);
										
					break;
				}				
				
	
			}
			
			// Binding runs on new and recycled views alike, so every field read here must be reset
			// here, not only in the build step.
			if (o != null) {
				
					switch (listBoxItemType) {
					case VIEW_NORMAL:
						
						switch (hsStatusRefDeSel)
					    {
					    	case -601:
					    	case -409:
					    		((TextView) v.findViewById(100)).setText(o.Name);
					    	break;
					    	case -600:
					    		switch (deviceDisplayMode)
					             {
					    		  case display_location2:
					    			  
					    			  case display_location1:
					    				  ((TextView) v.findViewById(100)).setText(o.Name);
									      break;
					    			  case display_devices:
					    			  {
					    				   ((TextView) v.findViewById(100)).setText(o.Name);
					    				   TextView tv1 = (TextView) v.findViewById(101);
										   ImageView iv1 = (ImageView) v.findViewById(103);
										   // Clearing the icon and tag first stops a recycled row
										   // from keeping another device's image or matching that
										   // device in UpdateListItem.
										   iv1.setBackgroundDrawable(null);
										   // The device ref is stored as the row tag so that
										   // UpdateListItem can find this row when the device
										   // changes; a recycled row drops its old one.
										   v.setTag(null);
										   DeviceInfo di1 = Registry.devMap.get(o.Value);
										   if (di1 != null)
					        		       {
					        			     v.setTag(o.Value);   		
					        		
											 tv1.setText(di1.Status.status + " ");
											
									      // An empty imagefile, or a file that gives no Bitmap,
									      // leaves the icon empty.
									      if (!di1.Status.imagefile.equals(""))
						          		   {
						           		     Bitmap bm = Utils.RetrieveImageFromFile(null,di1.Status.imagefile);
						           		     if (bm != null)
						           		     {
						           		      if (iv1 != null) {
						           		        iv1.setBackgroundDrawable(null);
						           		        iv1.setBackgroundDrawable(new BitmapDrawable(bm));
						           		      }
						           		     }
						           		  
						           		   }	
					        		     }
									     else
									     {
									       tv1.setText("Unknown");	
									     }
					    			  }
					    			  break;
					    			  case display_control:
					    			  {
					    				  ((TextView) v.findViewById(100)).setText(o.Name);
					    				  
					    				  // A control row shows the check image when the chosen
					    				  // device's current status text equals the row's name.
					    				  DeviceInfo dvi = Registry.devMap.get(ListDeviceRef);
					    				  
					    				  if (dvi != null)
					    				  {
										
						    			  ImageView iv = (ImageView) v.findViewById(113);
				      					  
						    			  if (iv != null)
				      					  {
											try {
												 iv.setImageDrawable(null);
											
												if (dvi.Status.status.equals(o.Name))
												{
						         		          iv.setImageResource(R.drawable.right_tri);	
												}
											} catch (Exception ex) {}
				      					  }
				      					 
					    				  }
					    			  }
									  break;
					    		  }
					    	break;
					    	default:
					    		
					    		 ((TextView) v.findViewById(100)).setText(o.Name);
		      			   
		      			   ImageView iv5 = (ImageView) v.findViewById(113);
		      				// With a positive ref, the check marks the row whose name equals the
		      				// status of device "K" plus the ref. Otherwise it marks the row whose
		      				// name equals the last tapped text, and never marks anything when that
		      				// text is empty.
		      				if (hsStatusRefDeSel > 0)
		      				{
		      					DeviceInfo dvi5 = Registry.devMap.get("K" + hsStatusRefDeSel);
		      					
		      					if (dvi5 != null)
		      					{
		      					  if (iv5 != null) 
						          {
		      						 try {
		      							iv5.setImageDrawable(null);
		      							
		      					         if (dvi5.Status.status.equals(o.Name))
		      					         {
		         		                    iv5.setImageResource(R.drawable.right_tri);	
		      					         }
		      						} catch (Exception ex) {}
		      					  }
		      					}
		      					
		      				}
		      				else
		      				{
		      					 iv5.setImageDrawable(null);
		      					
					             if (selectedText.equals(o.Name) && (!selectedText.equals("")))
					             {
				                    iv5.setImageResource(R.drawable.right_tri);	
					             }
		      				}
		      					 
					    	break;
					}
					break;
					case VIEW_HEADER:
					{	
						// A header row with an empty name shows "Unknown".
						TextView x = (TextView) v.findViewById(104);
						
						if (o.Name.equals("")) {
						  x.setText("Unknown");
						} else {
						  x.setText(o.Name);
						}
					}
					break;
				}	
			}
				
			    // Only the pressed state has a drawable, so a row is transparent except while it
			    // is pressed.
			    StateListDrawable sld = new StateListDrawable();
			    sld.addState(new int[] { android.R.attr.state_pressed },
			            new ColorDrawable(backColorSelected));
			    v.setBackgroundDrawable(sld);
				
				TextView tvx = (TextView) v.findViewById(100);
				
				if (tvx != null) {
					// This replaces any colour set on the main text while building the row:
					// fontColorSelected while pressed, fontColor otherwise.
					ColorStateList csl = new ColorStateList(
			                   new int[][] {
			                       new int[] {android.R.attr.state_pressed},
			                               new int[] {}
			                   },
			                               new int[] {
			                               fontColorSelected, fontColor
			                       }
					);
				   tvx.setTextColor(csl);
				}

				return v;
			
			} catch (Exception ex) {
				Log.d("HSTOUCH", "Error building list row: " + ex.getMessage());
				return new View(gActivity);
			}
		}

	}
	
	/**
	 * Only rows attached to the list are searched, so a device whose row is off screen is not
	 * updated here; its current status is read when getView binds that row. The search stops at
	 * the first row whose tag equals devif.
	 */
	public void UpdateListItem(String devif)
	{
    	View view = null;
    	
    	int childCount = currentListView.getChildCount();
    	
    	for (int ix2 = 0; ix2 < childCount; ix2++)
    	{
    			view = currentListView.getChildAt(ix2);
    			
    			if (view != null)
    			{
    				Object t = view.getTag();
    					
    				if (t != null)
    				{
    					if (String.valueOf(t).equals(devif))
    					{	
    					  this.UpdateView(view, devif);	
    					  return;
    					}
    				}
    			}
    	}
      
	}
	
	/**
	 * Repeats the device-row status binding from getView for a single row that is already on
	 * screen. It expects the status text and icon children, so it fits only rows built in the
	 * devices mode.
	 */
	private void UpdateView(View v, String devif)
	{
	  Log.d("HSTOUCH","START:");
	  TextView tv1 = (TextView) v.findViewById(101);
	  ImageView iv1 = (ImageView) v.findViewById(103);
	  iv1.setBackgroundDrawable(null);
	  
	  DeviceInfo di1 = Registry.devMap.get(devif);
	 
	  if (di1 != null)
	  {
		 tv1.setText(di1.Status.status + " ");
      	 
		 if (!di1.Status.imagefile.equals(""))
		 {
  		   Bitmap bm = Utils.RetrieveImageFromFile(null,di1.Status.imagefile);
  		   if (bm != null)		           		     
  		   {
  		     if (iv1 != null) { iv1.setBackgroundDrawable(new BitmapDrawable(bm)); }
  		   }
  		 }
	     
	  }
	  else
	  {
		  tv1.setText("Unknown");
	  }
	  
	  Log.d("HSTOUCH","END:");
	  
	}
	
	/**
	 * A "*" filter compares the text before the star to the start of the text, ignoring case:
	 * "ab*" matches "Abba". Otherwise a "-" filter compares the first character against characters
	 * 0 and 2 by char code, so "A-F" matches "Cat" but not "cat". A filter with neither character
	 * matches everything. Any exception, such as text shorter than the prefix or an empty text,
	 * counts as a match.
	 */
	private boolean filterMatch(String text, String filter) {

		try {

			if (!filter.equals("")) {

				if (filter.contains("*")) {

					String f = filter.substring(0, filter.indexOf("*"));

					String t = text.substring(0, f.length());

					if (!f.toLowerCase().equals(t.toLowerCase())) {
						return false;
					}
				} else if (filter.contains("-")) {
					
					char minValue = filter.charAt(0);
					char maxValue = filter.charAt(2);
					
					char checkValue = text.charAt(0);
					
					if (checkValue >= minValue && checkValue <= maxValue)
					{
					  return true;	
					}
					else
					{
					  return false;	
					}
					
				}

			}

		} catch (Exception ex) {
			return true;
		}

		return true;

	}
	
	/**
	 * Clears every music choice, filter and top index on the given widget, then shows the list
	 * named by the command, compared ignoring case, with no animation, and refills it. An unknown
	 * command still clears the state but leaves the shown list as it is.
	 */
	public void Music_Set_Selector_Mode(BaseWidget widget, String command, Activity activity)
	{
		try {
			
			ListBoxWidget lb1 = (ListBoxWidget)widget;
		 if (lb1 != null)	
		 {
		  lb1.ListPlaylist = "";
		  lb1.ListAlbum = "All Albums";
		  lb1.ListAlbumFilter = "";
		  lb1.ListAlbumTopIndex = 0;
		  lb1.ListArtist = "All Artists";
		  lb1.ListArtistFilter = "";
		  lb1.ListArtistTopIndex = 0;
		  lb1.ListGenre = "All Genres";
		  lb1.ListGenreFilter = "";
		  lb1.ListGenreTopIndex = 0;
		  lb1.filter = "";	
		  
		  if (command.toLowerCase().equals("categories"))
		  {	  
			lb1.musicDisplayMode = 0;  
		    lb1.setView(lb1.lvMusicCategories, activity, true, 0);
		  }
		  else if (command.toLowerCase().equals("genres"))
		  {
			lb1.musicDisplayMode = 1;
			lb1.setView(lb1.lvMusicGenres, activity, true, 0);
		  }
		  else if (command.toLowerCase().equals("artists"))
		  {
			lb1.musicDisplayMode = 2;
			lb1.setView(lb1.lvMusicArtists, activity, true, 0);
		  }
		  else if (command.toLowerCase().equals("albums"))
		  {
			lb1.musicDisplayMode = 3;
			lb1.setView(lb1.lvMusicAlbums, activity, true, 0);
		  }
		  else if (command.toLowerCase().equals("tracks"))
		  {
			lb1.musicDisplayMode = 4;
			lb1.setView(lb1.lvMusicTracks, activity, true, 0);
		  }
		  else if (command.toLowerCase().equals("playlists"))
		  {
			lb1.musicDisplayMode = 5;
			lb1.setView(lb1.lvMusicPlaylists, activity, true, 0);
		  }
		 }
		 lb1.UpdateModeDisplay(activity);
		 
		} catch (Exception ex) {}
	}
	
	/**
	 * Moves one music level back according to BackTo, restores the filter saved on the way
	 * forward, and slides the lists with dir 2. draw is false, so the list keeps the rows it last
	 * had, and the restored filter takes effect on the next Draw. Case 0 sets BackTo to -1, so a
	 * further Back matches no case and only clears the filter. Values with no case, such as 4,
	 * change nothing but the filter.
	 */
	public void Music_Set_Selector_Back(BaseWidget widget, Activity activity)
	{
		try {
			
			ListBoxWidget lb1 = (ListBoxWidget)widget;
		 
		
		if (lb1 != null)
		{
		   lb1.filter = "";	
					 
		switch (lb1.BackTo)
		{
		 case 0:
				lb1.BackTo = -1;
				lb1.musicDisplayMode = 0;
				lb1.ListPlaylist = "";
				setView(lb1.lvMusicCategories, activity, false, 2);
		 break;
		 case 1:
			    lb1.BackTo = 0;
	        	lb1.filter = lb1.ListGenreFilter;
	        	lb1.musicDisplayMode = 1;
	        	lb1.ListPlaylist = "";
	        	setView(lb1.lvMusicGenres, activity, false, 2);
		 break;
		 case 2:
			    lb1.BackTo = 1;
	        	lb1.filter = lb1.ListArtistFilter;
	        	lb1.musicDisplayMode = 2;
	        	lb1.ListPlaylist = "";
	        	lb1.ListAlbum = "";
	        	setView(lb1.lvMusicArtists, activity, false, 2);
		 break;
		 case 3:
			    lb1.BackTo = 2;
	        	lb1.filter = lb1.ListAlbumFilter;
	        	lb1.musicDisplayMode = 3;
	        	lb1.ListPlaylist = "";
	        	setView(lb1.lvMusicAlbums, activity, false, 2);
		 break;
		 case 5:
			    BackTo = 0;
			    setView(lb1.lvMusicPlaylists, activity,  false, 2);
		 break;
		}
		
		lb1.UpdateModeDisplay(activity);
		
		}
		
		} catch (Exception ex) {}
	}
		
	
}
