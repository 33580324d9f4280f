/*
 * Builds the app data, screens and widgets described by the configuration XML from SAX events and
 * hands each finished object to Registry. Each element's text is buffered, and at its end tag the
 * current mode and widget type decide which object gets the tag name and text as a property pair.
 * An objtype or WidgetType value picks the object being built, and nested action, status-image,
 * status-color and string lists are gathered and attached to the current widget. A closing anyType
 * registers the object and resets both states.
 */
package com.evravan.hstouch.xml;

import com.evravan.hstouch.Registry;
import com.evravan.hstouch.component.BaseWidget;
import com.evravan.hstouch.component.DropListWidget;
import com.evravan.hstouch.component.GroupWidget;
import com.evravan.hstouch.component.HSTouchData;
import com.evravan.hstouch.component.ImageWidget;
import com.evravan.hstouch.component.LabelWidget;
import com.evravan.hstouch.component.ListBoxWidget;
import com.evravan.hstouch.component.ProgressWidget;
import com.evravan.hstouch.component.Screen;
import com.evravan.hstouch.component.StatusColor;
import com.evravan.hstouch.component.StatusImage;
import com.evravan.hstouch.component.TextBoxWidget;
import com.evravan.hstouch.component.TouchAction;
import com.evravan.hstouch.component.TrackbarWidget;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XMLHandler extends DefaultHandler {

	/**
	 * Chooses which object receives key/value pairs at end tags; it is checked before widget in
	 * setPair and in the anyType branch.
	 */
	enum Mode {NONE, SELECT_WIDGET_TYPE, PROCESS_WIDGET, PROCESS_HSDATA, PROCESS_SCREEN, PROCESS_TOUCHACTION, PROCESS_STR_LIST,PROCESS_STATUSIMAGE,PROCESS_STATUSCOLOR};

	/**
	 * Names which widget field is being filled; NONE, or null before the first widget, matches no
	 * field.
	 */
	enum WidgetType {GROUP, IMAGE, LABEL, LISTBOX,PROGRESS,TRACKBAR,TEXTBOX,DROPLIST ,NONE}

	HSTouchData data;
	Screen cScreen;
	GroupWidget cGroupWidget;
	ImageWidget cImageWidget;
	LabelWidget cLabelWidget;
	ListBoxWidget cListBoxWidget;
    ProgressWidget cProgressWidget;
    TrackbarWidget cTrackbarWidget;
    TextBoxWidget cTextBoxWidget;
    DropListWidget cDropListWidget;

	TouchAction cTouchAction;
    ArrayList<TouchAction> cTouchActionList;

    StatusImage cStatusImage;
    ArrayList<StatusImage> cStatusImagesList;

    StatusColor cStatusColor;
    ArrayList<StatusColor> cStatusColorsList;

	ArrayList<String> cItemList;
	Mode mode;
	WidgetType widget;

	/**
	 * Several characters() calls for one element append into this buffer.
	 */
	private StringBuilder TextBuilder;

	@Override
	public void startDocument () {
		TextBuilder = new StringBuilder();
		System.out.println("Start document");
	}
	@Override
	public void endDocument () {
		System.out.println("End document");
	}
	@Override
	public void startElement (String uri, String localName, String qName, Attributes attributes) {
		// Clearing here means an end tag sees only the text after the latest start tag, which for
		// a leaf element is its content.
		TextBuilder.setLength(0);
		if (localName.equals("WidgetType")) {
			// endElement treats the next end tag, whatever its name, as the end of this element.
			mode = Mode.SELECT_WIDGET_TYPE;
		}
		else if (localName.equals("Actions_Active") || localName.equals("Actions_DeActive") || localName.equals("Actions_Change")) {
			// setup the TouchAction list for receiving all of the TouchActions
			mode = Mode.PROCESS_TOUCHACTION;
			// A fresh list per block keeps one widget's Active, DeActive and Change lists
			// separate.
			cTouchActionList = new ArrayList<TouchAction>();
		}
		else if (localName.equals("TouchAction")) {
			// Mode stays PROCESS_TOUCHACTION, so setPair applies this TouchAction's child tags to
			// it until its end tag appends it.
			cTouchAction = new TouchAction();

		}
		else if (localName.equals("StatusImages")) {
			// setup the Images list for receiving all of the StatusImages
            mode = Mode.PROCESS_STATUSIMAGE;
            cStatusImagesList = new ArrayList<StatusImage>();
		}
		else if (localName.equals("StatusImage")) {
			// Same pattern as TouchAction: child tags fill this object until its end tag appends
			// it to the list.
			cStatusImage = new StatusImage();

		}
        else if (localName.equals("StatusColors")) {
            // setup the Colors list for receiving all of the StatusColors
            mode = Mode.PROCESS_STATUSCOLOR;
            cStatusColorsList = new ArrayList<StatusColor>();
        }
        else if (localName.equals("StatusColor")) {
            cStatusColor = new StatusColor();

        }
		else if (localName.equals("SelectText") || localName.equals("SelectValue")) {
			mode = Mode.PROCESS_STR_LIST;
			// setPair keeps only child elements named string, in document order.
			cItemList = new ArrayList<String>();
		}

	}
	@Override
	public void endElement(String uri, String localName, String qName) {

		BaseWidget w;
		String value = TextBuilder.toString();
		// Checked before any name test. For example, <WidgetType>HS_Label</WidgetType> creates a
		// LabelWidget, sets widget to LABEL and passes the pair to it.
		if (mode == Mode.SELECT_WIDGET_TYPE) {
			if (value.equals("HS_Label")) {
				widget = WidgetType.LABEL;
				cLabelWidget = new LabelWidget ();
				cLabelWidget.setProperty(localName, value);
			}
			else if (value.equals("HS_TrackBar")) {
				widget = WidgetType.TRACKBAR;
				cTrackbarWidget = new TrackbarWidget ();
				cTrackbarWidget.setProperty(localName, value);
			}
			else if (value.equals("HS_Progress")) {
				widget = WidgetType.PROGRESS;
				cProgressWidget = new ProgressWidget ();
				cProgressWidget.setProperty(localName, value);
			}			
			else if (value.equals("HS_ListBox")) {
				widget = WidgetType.LISTBOX;
				cListBoxWidget = new ListBoxWidget ();
				cListBoxWidget.setProperty(localName, value);
			}
			else if (value.equals("WidgetGroup")) {
				widget = WidgetType.GROUP;
				cGroupWidget = new GroupWidget ();
				cGroupWidget.setProperty(localName, value);
			}
			else if (value.equals("HS_Image")) {
				widget = WidgetType.IMAGE;
				cImageWidget = new ImageWidget ();
				cImageWidget.setProperty(localName, value);
			}
			else if (value.equals("HS_TextBox")) {
				widget = WidgetType.TEXTBOX;
				cTextBoxWidget = new TextBoxWidget ();
				cTextBoxWidget.setProperty(localName, value);
			}
			else if (value.equals("HS_DropList")) {
				widget = WidgetType.DROPLIST;
				cDropListWidget = new DropListWidget ();
				cDropListWidget.setProperty(localName, value);
			}
			// Set even when the value matched no type, in which case widget keeps its earlier
			// value.
			mode = Mode.PROCESS_WIDGET;
			return;
		}
		else if (localName.equals("objtype") && value.equals("ScreenData")) {
			mode = Mode.PROCESS_SCREEN;
			cScreen = new Screen ();
			return;
		}
		else if (localName.equals("objtype") && value.equals("AppData")) {
			mode = Mode.PROCESS_HSDATA;
			data = new HSTouchData();
			return;
		}
		else if (localName.equals("Actions_Active")) {
			// assign the touchActionList to the widget
			w = getCurrentWidget();
			if (w != null)
				w.actionsActive = cTouchActionList;
			// Returning to PROCESS_WIDGET sends the widget's remaining tags back to the widget.
			mode = Mode.PROCESS_WIDGET;
			return;
		}
		else if (localName.equals("Actions_DeActive")) {
			// assign the touchActionList to the widget
			w = getCurrentWidget();
			if (w != null)
				w.actionsDeActive = cTouchActionList;
			mode = Mode.PROCESS_WIDGET;
			return;
		}
		else if (localName.equals("Actions_Change")) {
			// assign the touchActionList to the widget
			w = getCurrentWidget();
			if (w != null)
				w.actionsChange = cTouchActionList;
			mode = Mode.PROCESS_WIDGET;
			return;
		}
		else if (localName.equals("TouchAction")) {
			// No return follows, so setPair also receives this tag's name and text while mode is
			// still PROCESS_TOUCHACTION.
			cTouchActionList.add(cTouchAction);
		}
		else if (localName.equals("StatusImages")) {
			// assign the cStatusImagesList to the widget
			w = getCurrentWidget();
			if (w != null)
				w.statusImages = cStatusImagesList;
			mode = Mode.PROCESS_WIDGET;
			return;
        }
        else if (localName.equals("StatusImage")) {
            // As with TouchAction, setPair also runs for this tag afterwards.
            cStatusImagesList.add(cStatusImage);
        }
        else if (localName.equals("StatusColors")) {
            // assign the cStatusColorsList to the widget
            w = getCurrentWidget();
            if (w != null)
                w.statusColors = cStatusColorsList;
            mode = Mode.PROCESS_WIDGET;
            return;
        }
        else if (localName.equals("StatusColor")) {
            // As with TouchAction, setPair also runs for this tag afterwards.
            cStatusColorsList.add(cStatusColor);
        }
		else if (localName.equals("SelectText")) {
			mode = Mode.PROCESS_WIDGET;
			// Only list-box and drop-list widgets keep the strings. setPair then runs for this tag
			// with mode PROCESS_WIDGET.
			if (widget == WidgetType.LISTBOX)
				cListBoxWidget.selectText = cItemList;
			else if (widget == WidgetType.DROPLIST)
				cDropListWidget.selectText = cItemList;
		}
		else if (localName.equals("SelectValue")) {
			mode = Mode.PROCESS_WIDGET;
			if (widget == WidgetType.LISTBOX)
				cListBoxWidget.selectValue = cItemList;
			else if (widget == WidgetType.DROPLIST)
				cDropListWidget.selectValue = cItemList;
		}
		else if (localName.equals("anyType")) {
			// The data and screen modes are checked before widget, so a leftover widget value does
			// not register a widget here. Both states then reset for the next anyType block.
			if (mode == Mode.PROCESS_HSDATA)
				Registry.setAppData(data);
			else if (mode == Mode.PROCESS_SCREEN)
				Registry.addScreen(cScreen);
			else if (widget == WidgetType.GROUP)
				Registry.addWidget(cGroupWidget);
			else if (widget == WidgetType.IMAGE)
				Registry.addWidget(cImageWidget);
			else if (widget == WidgetType.LABEL)
				Registry.addWidget(cLabelWidget);
			else if (widget == WidgetType.LISTBOX)
				Registry.addWidget(cListBoxWidget);
			else if (widget == WidgetType.PROGRESS)
				Registry.addWidget(cProgressWidget);
			else if (widget == WidgetType.TRACKBAR)
				Registry.addWidget(cTrackbarWidget);			
			else if (widget == WidgetType.TEXTBOX)
				Registry.addWidget(cTextBoxWidget);
			else if (widget == WidgetType.DROPLIST)
				Registry.addWidget(cDropListWidget);
			widget = WidgetType.NONE;
			mode = Mode.NONE;
			return;	
		}
		// Every end tag not handled above becomes a property; for example, <Left>10</Left> under
		// ScreenData becomes cScreen.setProperty("Left", "10").
		setPair (localName, value);
	}

	@Override
	public void characters (char ch[], int start, int length) {

		TextBuilder.append(ch, start, length);
	}

	/**
	 * Routes one pair by mode first, then by widget type; if neither matches, the pair is dropped.
	 */
	public void setPair (String key, String value) {

		if (mode == Mode.PROCESS_HSDATA)
			data.setProperty(key, value);
		else if (mode == Mode.PROCESS_SCREEN)
			cScreen.setProperty(key, value);
		else if (mode == Mode.PROCESS_TOUCHACTION)
			cTouchAction.setProperty(key, value);
		else if (mode == Mode.PROCESS_STATUSIMAGE)
            cStatusImage.setProperty(key, value);
        else if (mode == Mode.PROCESS_STATUSCOLOR)
            cStatusColor.setProperty(key, value);
		else if (mode == Mode.PROCESS_STR_LIST) {
			if (key.equals("string"))
				cItemList.add(value);
		}
		else if (widget == WidgetType.GROUP)
			cGroupWidget.setProperty(key, value);
		else if (widget == WidgetType.IMAGE)
			cImageWidget.setProperty(key, value);
		else if (widget == WidgetType.LABEL)
			cLabelWidget.setProperty(key, value);
		else if (widget == WidgetType.LISTBOX)
			cListBoxWidget.setProperty(key, value);
		else if (widget == WidgetType.PROGRESS)
			cProgressWidget.setProperty(key, value);	
		else if (widget == WidgetType.TRACKBAR)
			cTrackbarWidget.setProperty(key, value);
		else if (widget == WidgetType.TEXTBOX)
			cTextBoxWidget.setProperty(key, value);
		else if (widget == WidgetType.DROPLIST)
			cDropListWidget.setProperty(key, value);
	}

	/**
	 * Returns the widget field named by widget, or null for NONE or before any widget type is
	 * read; callers skip the list assignment on null.
	 */
	public BaseWidget getCurrentWidget () {
		if (widget == WidgetType.GROUP)
			return cGroupWidget;
		if (widget == WidgetType.IMAGE)
			return cImageWidget;
		if (widget == WidgetType.LABEL)
			return cLabelWidget;
		if (widget == WidgetType.LISTBOX)
			return cListBoxWidget;
		if (widget == WidgetType.PROGRESS)
			return cProgressWidget;		
		if (widget == WidgetType.TRACKBAR)
			return cTrackbarWidget;
		if (widget == WidgetType.TEXTBOX)
			return cTextBoxWidget;
		if (widget == WidgetType.DROPLIST)
			return cDropListWidget;
		return null;
	}


}
