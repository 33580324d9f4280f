/*
 * Keeps one text-based socket session to a remote server for an Android client, with all state
 * held in static fields shared by several background threads. A connection-manager thread watches
 * the tryConnection flag. It either looks up reachable systems over HTTP (ConnectMyHS), or opens
 * the socket (startTCPConnection) and then runs the handshake (Connect). The socket thread splits
 * incoming text into frames ending in char 2. Replies whose first field is a number go into
 * responseMap for getResponse, and pushed events go into concurrent queues. A callback thread
 * turns those queues and flags into Message objects for cbHandler, while serverCmd puts outgoing
 * frames in outQ for the socket thread to write.
 */
package com.evravan.hstouch;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.evravan.hstouch.component.ClientAction;
import com.evravan.hstouch.component.DeviceInfo;
import com.evravan.hstouch.component.MusicPlayer;
import com.evravan.hstouch.component.RSSDataChangeItem;
import com.evravan.utils.Base64;
import com.evravan.utils.FileUtils;
import com.evravan.utils.Utils;
import com.evravan.utils.aes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All members are static, so every thread shares one session, one set of flags and one set of
 * queues.
 */
public class TCP {
	public static Socket s;
	/**
	 * Selects the server profile: Preferences supplies the port and credentials for any value, and
	 * the host only for non-zero values; 0 takes the lookup path in startTCPConnection and
	 * startConnectionManager.
	 */
	public static int serverIndex = 1;
	public static String AuthenticationError = "";
	/**
	 * Replies keyed by transaction id, filled by handleCommand on the socket thread and removed by
	 * getResponse; every access locks on the map itself because HashMap is not thread-safe.
	 */
	public static HashMap<Integer, String> responseMap = new HashMap<Integer, String>();
	public static boolean Authenticated;
	public static boolean exitApp = false;
	public static boolean displayMenu = false;
	public static Handler cbHandler;  // used to pass messages back to UI activity
	public static boolean Connected = false;
	public static boolean Connecting = false; //if back end is trying to open connection to server
	public static Activity activity;
	public static Thread tcpThread;
	/**
	 * Polled by background loops: the connection manager reads tryConnection, and the callback
	 * thread clears reloadXML and refreshWidgets after posting them. startingUp silences the Not
	 * Connected message in serverCmd, and xmlLoaded gates the idle and keepalive timers.
	 */
	public static boolean tryConnection, 
					startingUp,
					xmlLoaded,			// true once the main screen is loaded
					notConnectedMessageDisplayed,
					reloadXML,
					refreshWidgets;
	/**
	 * Holds the payload of a LOADCONFIG frame until the callback thread posts it as MSG_NEWCONFIG
	 * and resets it to the empty string.
	 */
	public static String newConfig = "";
	public static boolean deviceQBusy = false;
	static Thread sListener;
	/**
	 * Received text that does not yet end in the char 2 frame delimiter; a fresh builder is made
	 * for each new socket.
	 */
	private static StringBuilder buffer;
	public static Utils.systeminfo2 si_req_lic; //used when a specific license is requested
	/**
	 * Set to null before each lookup's reply is parsed, so a failed parse is reported as a server
	 * error.
	 */
	private static Utils.systeminfo2_response systems_list; //the list of systems for this user
	public static String myHSErrorMessage = "";
	/**
	 * Parallel arrays with one slot per system from the last multi-system lookup, so index i in
	 * each refers to the same system.
	 */
	public static String myHSLocalIps[], myHSTunnelIps[], myHSLicenses[], myHSLicensesFriendlyNames[]; //licenses list used by dialog popup
	/**
	 * The chosen target: startTCPConnection reads the local and tunnel addresses, and Connect
	 * sends the license id when a tunnel is in use.
	 */
	public static String myHSRequestedLicense = "", myHSLocalIp = "", myHSSelectedTunnelServer = "", myHSSelectedLicenseID = "";
 
	/**
	 * Idle milliseconds counted by the connection manager in 100 ms steps; SENDFILE frames and the
	 * main-screen return reset it.
	 */
	public static int returnToMainScreenTimer;
	
	/**
	 * Hand-off queues written by the socket and connection threads and drained by startCBThread,
	 * one item per queue per 50 ms pass; outQ instead holds finished outgoing frames for the
	 * socket thread.
	 */
	public static Queue<String> broadcastMessageQ = new ConcurrentLinkedQueue<String>();
	public static Queue<String> messageQ = new ConcurrentLinkedQueue<String>();
	public static Queue<String> messageDialogQ = new ConcurrentLinkedQueue<String>();
	public static Queue<ClientAction> actionQ = new ConcurrentLinkedQueue<ClientAction>();
	public static Queue<MusicPlayer.MusicChange> musicQ = new ConcurrentLinkedQueue<MusicPlayer.MusicChange>();
	public static Queue<String> playerQ = new ConcurrentLinkedQueue<String>();
	public static Queue<RSSDataChangeItem> rssQ = new ConcurrentLinkedQueue<RSSDataChangeItem>();
	public static Queue<String[]> fileQ = new ConcurrentLinkedQueue<String[]>();
	public static Queue<Integer> deviceQ = new ConcurrentLinkedQueue<Integer>();	// holds a list of devices that have changed
	public static Queue<String> progressQ = new ConcurrentLinkedQueue<String>();
	/**
	 * Entries are pipe-joined strings such as START|text or END|-, posted unchanged as
	 * MSG_DIALOG_BUSY.
	 */
	public static Queue<String> busyDialogQ = new ConcurrentLinkedQueue<String>();
	public static Queue<String> outQ = new ConcurrentLinkedQueue<String>();
	
	/**
	 * serverConnectFailed is cleared at the start of Connect and ConnectMyHS, and set again by
	 * each failed attempt.
	 */
	public static boolean screenActivityStarted, serverConnectFailed;
	
	/**
	 * Codes placed in Message.what for cbHandler, telling the UI which queue or event a message
	 * carries.
	 */
	public static final int MSG_BROADCAST 			= 1;			// received broadcast message
	public static final int MSG_NEWCONFIG			= 2;
	public static final int MSG_DEVICECHANGE 		= 3;
	public static final int MSG_RSS 				= 4;
	public static final int MSG_DIALOG 				= 5;
	public static final int MSG_REFRESH_WIDGETS 	= 6;	// trigglers the screens to refresh widget values
	public static final int MSG_MUSIC 				= 7;
	public static final int MSG_EXIT_APP 			= 8;
	public static final int MSG_UPDATE_PROGRESS 	= 9;
	public static final int MSG_DIALOG_BUSY			= 10;
	public static final int MSG_RELOAD_XML			= 11;
	public static final int MSG_SHOW_MAIN_SCREEN	= 12;
	public static final int MSG_RECONNECT			= 13;
	public static final int MSG_PLAY_WAV			= 14;
	public static final int MSG_IMAGE_UPDATE		= 15;
	public static final int MSG_CLIENT_ACTION		= 16;
	public static final int MSG_INTERNAL			= 17;
	public static final int MSG_INITIAL_SETUP		= 18;
	public static final int MSG_DISPLAY_MENU		= 19;
	public static final int MSG_DISPLAY_LICENSES	= 20;
	public static final int MSG_DIALOG_REGISTER		= 21;
	public static final int MSG_DIALOG_LOGINMYHS	= 22;
	public static final int MSG_CONNECTION_FAILED	= 23;
	public static final int MSG_ELEMENT_UPDATE		= 24;
	
	//command used in server communication
	public static final String CMD_DEVICECHANGE = "DEVICECHANGE", 
								CMD_EVENTCONFIGCHANGE = "EVENTCONFIGCHANGE", 
								CMD_DEVICECONFIGCHANGE = "DEVICECONFIGCHANGE", 
								CMD_CIDINFO = "CALLERIDINFO",
								CMD_TIMECHANGE = "TIMECHANGE", 
								CMD_THERMCHANGE = "THERMOSTATCHANGE", 
								CMD_BROADCAST = "BROADCAST",
								CMD_CLOSE_CONNECTION = "CLOSE",
								CMD_MUSICCHANGE = "MUSICCHANGE",
								CMD_RSS_CHANGE = "RSSDATACHANGE",
								CMD_SENDFILE = "SENDFILE",
								CMD_CLIENTACTION = "CLIENTACTION",
								CMD_LOADCONFIG = "LOADCONFIG",
								CMD_PLAYWAV = "PLAYWAV",
								CMD_PLAYMP3 = "PLAYMP3",
								CMD_RESTART = "RESTARTCLIENT";
	
	/**
	 * Only sets flags. While Connected is false, the connection manager sees tryConnection within
	 * about 100 ms and makes one attempt. Authenticated stays false until Connect succeeds again.
	 */
	public static void tryConnection()
	{
		// set so the connection manager thread will make the server connection
		Authenticated = false;
		tryConnection = true;
		Utils.connectionWithHSOK = false;
	}
	
	/**
	 * Sends DISCONNECT (command index 20) only when connected, then blocks in 100 ms steps until
	 * the socket thread has written every queued frame, so that frame goes out before the close.
	 * Every failure, including a null socket, is swallowed, and the final one-second sleep blocks
	 * the caller.
	 */
	public static void disconnect()
	{
		try {
			if (TCP.Connected)
			{
				serverCmd(20, "DISCONNECT", "");
				//wait until the outgoing queue has been sent
				do {
					Thread.sleep(100);
				} while (outQ.size() != 0);
			}
			s.close();
			Connected = false;
			Authenticated = false;
			Utils.connectionWithHSOK = false;
			Thread.sleep(1000); //give the server a moment to notice
		} catch (Exception ex) {}// used to tell the server we are disconnecting, it will fail often so catch the exception
	}

	/**
	 * Starts a new socket thread and returns at once. Connect waits on Connecting, which stays
	 * true until this thread has a socket or fails. The one-second UpdateTimeTask timer is created
	 * only on the first call.
	 */
	public static void startTCPConnection()
	{
		Log.d("HSTOUCH", "Starting startTCPConnection()");
		Connecting = true;
		tcpThread = new Thread()
		{
			public void run()
			{
				String ip;
				try
				{	
					// Profile 0 uses the tunnel server chosen by ConnectMyHS unless a local
					// address was stored, which takes precedence.
					if(TCP.serverIndex == 0){
						//MyHS: use the tunnel server unless a local ip is known
						ip = TCP.myHSSelectedTunnelServer;
						if(!myHSLocalIp.equals("")){
							//try to connect to localip
							if(myHSLocalIp.contains(":"))
							{
								myHSLocalIp = myHSLocalIp.substring(0, myHSLocalIp.indexOf(":"));
							}
							ip = myHSLocalIp;
							busyDialogQ.add("START|Connecting to " + ip);
						}else{
							busyDialogQ.add("START|Connecting through MyHS...");
						}
					}else{
						ip = Preferences.getIP(TCP.serverIndex);
						busyDialogQ.add("START|Connecting to " + ip + "...");
					}
					Log.d("HSTOUCH", "Connecting to host: " + ip + " on port " + Preferences.getPort(TCP.serverIndex));
					// Blocks until connected or failed; a failure lands in the outer catch, which
					// clears Connecting so Connect stops waiting.
					s = new Socket(ip, Preferences.getPort(serverIndex));
					s.setKeepAlive(true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
					buffer = new StringBuilder();
					
					try
					{
						Connected = true;
						notConnectedMessageDisplayed = false;
						Connecting = false;
						// Each ready read takes up to 64000 chars; a longer frame spans several
						// reads and is rebuilt in buffer by HandleInput.
						char[] cbuf = new char[64000];
	
						int count;
	
						while (Connected == true)
						{
							try
							{
								// Checking ready() avoids blocking in read, so the send loop below
								// still runs about every 10 ms while the server is silent.
								if (in.ready())
								{
									if ((count = in.read(cbuf)) > 0)
									{
										HandleInput(cbuf, count);
									}
								}
								else
								{
									Thread.sleep(10);
								}
							}
							catch (Exception e)
							{
								System.out.println("EXCEPTION in read/send thread");
								e.printStackTrace();
								s.close();
								Connected = false;
								Authenticated = false;
								Utils.connectionWithHSOK = false;
								busyDialogQ.add("END|-");
								return;
							}
							
							// Drains every queued frame after each read check; frames are encoded
							// as Windows-1252, so characters outside that charset are replaced.
							while (outQ.size() > 0)
							{
								String outstr;
								
								// Uses the same lock that serverCmd holds while numbering and
								// adding frames.
								synchronized (outQ){
									outstr = outQ.remove();
								}
								
								try{
									s.getOutputStream().write(outstr.getBytes("Windows-1252"));
								}
								catch(Exception ex)
								{
									Log.d("HSTOUCH", "Error sending to socket: " + ex.getMessage());
									// After a failed write, the inner loop keeps removing the
									// remaining frames and failing on them, so outQ is emptied;
									// the outer loop then ends because Connected is false.
									s.close();
									Connected = false;
									Authenticated = false;
									Utils.connectionWithHSOK = false;
									busyDialogQ.add("END|-");

								}
									
							}	
						}
					}
					catch (Exception ex)
					{
						Log.d("HSTOUCH", "ERROR when starting run");
						ex.printStackTrace();
						Connected = false;
						Authenticated = false;
						Utils.connectionWithHSOK = false;
						return;
					}
	
					// Reached when another thread sets Connected to false; closing an already
					// closed socket has no effect, and any error is ignored.
					try { s.close(); } catch (Exception ex) {}
				}
				catch (Exception ex)
				{
					Log.d("HSTOUCH", "Error in proc loop: " + ex.getMessage());
					ex.printStackTrace();
					Connected = false;
					Authenticated = false;
					Connecting = false;
					Utils.connectionWithHSOK = false;
					busyDialogQ.add("END|-");
				}
			}
		};
		
		tcpThread.start();
		
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new UpdateTimeTask(), 1000, 1000);
		}
	}
	
	/**
	 * Every second, adds 0 to deviceQ and posts MSG_DEVICECHANGE with obj 0, so the UI's
	 * device-change pass runs even when no DEVICECHANGE frame arrived; nothing is sent while
	 * cbHandler is null.
	 */
	static class UpdateTimeTask extends TimerTask
	{
		public void run()
		{
			// periodically tell the UI to process device changes
			if (cbHandler != null) 
			{
				Message msg = Message.obtain();
	        	msg.what = MSG_DEVICECHANGE;
	        	msg.obj = 0;
	        	deviceQ.add(0);
	        	cbHandler.sendMessage(msg);
			}
		}
		
	}
	
	private static Timer timer; // used to insert events periodically
	private static boolean busyDialogDisplayed;
	
	/**
	 * Appends the new chars and handles each complete frame ending in char 2, keeping any trailing
	 * partial frame for the next read. Example: buffer holds 5|OK, then char 2, then BROAD; 5|OK
	 * is handled, the first five chars are deleted, and BROAD waits for the rest. A frame that
	 * throws is logged and still removed; any other error empties the buffer.
	 */
	private static void HandleInput(char[] cbuf, int count)
	{	
		try
		{
			if (buffer.length() == 0) 
				buffer = new StringBuilder();
			
			buffer.append(cbuf, 0, count);
			
			String buf = buffer.toString();
			
			while (buf.indexOf((char)2) != -1)
			{
				try {
					handleCommand(buf.substring(0, buf.indexOf((char)2)));
				} catch (Exception ex) {Log.d("HSTOUCH", "Error handling server message: " + ex.getMessage());}
				// Deletes up to the delimiter's position plus one, so the delimiter itself goes
				// too.
				buffer.delete(0, buf.indexOf((char)2) + 1);
				buf = buffer.toString();	
			}
		}
		catch(Exception ex){buffer = new StringBuilder();}  // if we have an error, just dump it out
	}

	/**
	 * Ids begin at 1 and are incremented under the outQ lock; serverCmd returns 0 when it queued
	 * nothing.
	 */
	public static int transactionID = 1;
	
	/**
	 * Asks the service at Preferences.myHSURL which systems the stored user can reach, sending the
	 * user and password URL-encoded in the query string. Returns false with myHSErrorMessage set
	 * when the reply can't be parsed or lists no systems. On an I/O failure it returns false with
	 * that text left empty, after queueing a busy-dialog close and a message.
	 * startConnectionManager tells the true cases apart by whether myHSLicenses is non-null.
	 */
	public static boolean ConnectMyHS(String myhsLicense)
	{
		TCP.myHSErrorMessage = "";
		TCP.serverConnectFailed = false;
		String user = Preferences.getUsername(TCP.serverIndex);
		String pass = Preferences.getPassword(TCP.serverIndex);
		
		try {
		String query = "user=" + URLEncoder.encode(user, "utf-8") + "&pass=" + URLEncoder.encode(pass, "utf-8");

		URL url = new URL(Preferences.myHSURL + "?" + query);
		URLConnection connection = url.openConnection();
		
	    StringBuffer tmp = new StringBuffer();
		try (BufferedReader br = new BufferedReader( new InputStreamReader(connection.getInputStream()))) {
	    String line;
	    // Line breaks are dropped while joining; Gson parses the joined text.
	    while ((line = br.readLine()) != null) {
	        tmp.append(line);
	    }
		}
       String reply = tmp.toString();
       systems_list = null; // a reply that can't be read must not leave the last list in use

       // An empty body leaves systems_list null, which is reported below as a server error.
       if (!reply.equals("")) {
			    try {
			    	Gson gson = new Gson();
			    	
				    systems_list = gson.fromJson(reply, Utils.systeminfo2_response.class);
			    } catch (Exception ex) {
			    	Log.d("HSTOUCH","Error getting systems list");
			    }
	       }
       } catch (IOException e1) {
   	    	Log.d("HSTOUCH","Error getting systems list, could not connect to server");
  	    	busyDialogQ.add("END|-");
  	    	messageQ.add("Connection failed with server, check settings.");
   	    	return false; //could not connect
       }
		
		if (systems_list == null) {
			TCP.myHSErrorMessage = "Error communicating with MyHS server";
			return false; //error on server
		} else  if (systems_list.systems.size() == 0) {
			TCP.myHSErrorMessage = "Bad login or system(s) off line";
			return false; //bad user/pass, or off line
			
		} else  if (systems_list.systems.size() > 1) {
			myHSLicensesFriendlyNames = new String[systems_list.systems.size()];
			myHSLocalIps = new String[systems_list.systems.size()];
			myHSTunnelIps = new String[systems_list.systems.size()];
			myHSLicenses = new String[systems_list.systems.size()];
			int i = 0;
			for (Utils.systeminfo2 si : systems_list.systems) {
				myHSLicensesFriendlyNames[i] = si.friendly_name;
				// The local address is kept only when hswanip equals detected_wan_ip; otherwise
				// the slot is empty and the tunnel address applies.
				if (si.hswanip.equals(si.detected_wan_ip))
					myHSLocalIps[i] = si.hslocalip; //local address
				else
					myHSLocalIps[i] = "";
				myHSTunnelIps[i] = si.tunnelip;
				myHSLicenses[i] = si.license;
				i++;
			}
			// With a license requested, si_req_lic is set to the matching system if it is still
			// listed; if there is no match, si_req_lic is left unchanged and the method still
			// returns true.
			if(myhsLicense != ""){
				//check to make sure choice isn't out of date and still valid
				for (Utils.systeminfo2 si : systems_list.systems)
				{
					if(si.license.equals(myhsLicense)){
						si_req_lic = si;
						break;
					}
				}
				return true;
			}
			Log.d("HSTOUCH", "Connected to MYHS server!");
			return true; //user selects
		} else {
			//works, one system
			Utils.systeminfo2 si = systems_list.systems.get(0);
			if (si.hswanip.equals(si.detected_wan_ip))
				myHSLocalIp = si.hslocalip; //local address
			else {
				myHSLocalIp = "";
				myHSSelectedTunnelServer = si.tunnelip; //public address
			}
			myHSSelectedLicenseID = si.license;
			return true;
		}
	}
	
	/**
	 * Returns a copy one longer with Cancel last, so {A, B} becomes {A, B, Cancel}.
	 */
	static String[] appendCancel(String[] list){
		//add "Cancel" to end of list
		String[] newList = new String[list.length + 1];
		int i = 0;
		for(String s: list){
			newList[i++] = s;
		}
		newList[i++] = "Cancel";
		return newList;
	}
	
	/**
	 * Runs the handshake on the connection manager thread after startTCPConnection. It sends
	 * AUTHENTICATE (tunnel only), CONNECT, VERSIONS and AUTHENTICATEENC in that order, each
	 * blocking in getResponse. Failures of CONNECT, VERSIONS or AUTHENTICATEENC set
	 * serverConnectFailed and queue a message; only an ok reply to AUTHENTICATEENC sets
	 * Authenticated.
	 */
	public static void Connect()
	{
		TCP.serverConnectFailed = false;
		Log.d("HSTOUCH","Waiting for connection...");
		// Polls in 100 ms steps until the socket thread has either connected or failed.
		while(Connecting) {try { Thread.sleep(100);} catch (Exception ex) {}}
		
		//make sure we are connected
		if (!Connected)
		{
			Log.d("HSTOUCH","Did not connect!");
			busyDialogQ.add("END|-");
			messageQ.add("Connection failed with server, check settings.");
			TCP.serverConnectFailed = true;
			return;
		}
		else {
			Log.d("HSTOUCH","Connected!");
		}
		
		try { Thread.sleep(250);} catch (Exception ex) {}
		
		//get the user and password
		String user = Preferences.getUsername(TCP.serverIndex);
		String pass = Preferences.getPassword(TCP.serverIndex);
		
		String rval;
		
		// if using myhs auth first
		if (!myHSSelectedTunnelServer.equals(""))
		{
			int idx = TCP.serverCmd(10, "AUTHENTICATE", user + ":" + pass + ":" + myHSSelectedLicenseID + ":" + Utils.versionString);
			TCP.getResponse(idx, 10);
		}
		
		//send connection message
		Log.d("HSTOUCH","Sending CONNECT to server...");
		// Command index 10 makes the frame CONNECT|id|CONNECT|Android:name:2:0.0:7 followed by
		// char 2.
		int idx = TCP.serverCmd(10, "CONNECT", "Android:" + Preferences.clientName + ":2:0.0:7");
		
		// WFR TIMEOUT is getResponse's timeout text. CONNECT gets one retry: 15 s for the first
		// wait, then 18 s, and a second timeout closes the socket and gives up.
		if (getResponse(idx,5).startsWith("WFR"))
		{
			//try again
			idx = TCP.serverCmd(10, "CONNECT", "Android:" + Preferences.clientName + ":2:0.0:7");
			if (getResponse(idx,8).startsWith("WFR"))
			{
				//time out connecting
				Log.d("HSTOUCH","Timeout sending CONNECT message.");
				busyDialogQ.add("END|-");
				messageQ.add("Connected, but unable to communicate, check EvraVan log, is HSTouch running?");
				Authenticated = false;
				Connected = false;
				Utils.connectionWithHSOK = false;
				try {if (s != null) s.close();} catch (Exception ex) {}
				TCP.serverConnectFailed = true;
				return;
			}	
		}

		idx = TCP.serverCmd(1, "VERSIONS", "");
		
		
		//get the reply
		String reply = getResponse(idx,8);
			
		// The -1 limit keeps empty trailing fields, so the fields map into Utils.serverVersion by
		// position.
		String[] parts = reply.split("\\|", -1);
		Utils.serverVersion = parts;
		
		// Refused unless Utils.compareVer returns 1 for the first field against the fixed version
		// string; a timed-out reply is refused as well, since it contains wfr.
		if (Utils.compareVer(Utils.serverVersion[0],"1.0.0.24") != 1 || reply.toLowerCase().contains("wfr"))
		{
			
			busyDialogQ.add("END|-");
			disconnect();
			messageDialogQ.add("HSTouch Server plug-in is wrong version, please upgrade. Cannot connect.");
			TCP.serverConnectFailed = true;
			return;
		}
		
		try {
			Utils.majorVersion = Integer.parseInt(Utils.serverVersion[0].substring(0, 1));
		} catch (Exception ex) {
			Utils.majorVersion = 2;
		}
		
        String ceuser = "";
        String cepass = "";
		// If encryption throws, the empty strings are sent and the server's reply decides the
		// outcome.
		try {
			//send authentication
			//encrypt user/pass before transformation to safe string
	        ceuser = aes.encryptAsBase64(user.getBytes("utf-8"));
	        cepass = aes.encryptAsBase64(pass.getBytes("utf-8"));
		} catch (Exception ex){
			Log.d("HSTOUCH", "Exception with encryption: " + ex.getMessage());
		}

        //	send authentication , use user name an then pass, mashed together with "::"
        idx = TCP.serverCmd(1, "AUTHENTICATEENC", ceuser + "::" + cepass);

		//see if we are authenticated
		rval = getResponse(idx,8);
		
		// Any reply starting with ok, in any letter case, authenticates; anything else, including
		// a timeout, is kept in AuthenticationError and closes the socket.
		if (rval.toLowerCase().startsWith("ok"))
		{
			Authenticated = true;
			Connected = true;
			notConnectedMessageDisplayed = false;
		}
		else
		{
			Authenticated = false;
			AuthenticationError = rval;
			Connected = false;
			Utils.connectionWithHSOK = false;
			try {s.close();} catch (Exception ex) {}
			TCP.serverConnectFailed = true;
			messageQ.add("Connected, but unauthorized, check username and password in settings and in EvraVan Setup. If using MyHS, add MyHS user/pass to EvraVan.");
		}	
		busyDialogQ.add("END|-");
	}

	/**
	 * Runs on the socket thread once per frame, without its delimiter; fields are split on | and
	 * empty trailing ones are kept. While cbHandler is null every frame is dropped, replies
	 * included, so a waiting getResponse times out.
	 */
	public static void handleCommand(String Cmdstrng)
	{	
		String[] parts;
		String cmd;
		
		if (cbHandler == null)
			return;
		
		parts = Cmdstrng.split("\\|", -1);
		cmd = parts[0];
		
		//look for numeric commands, these are replies to earlier commands
		Integer idx = -1;
		try
		{
			// A numeric first field marks a reply: everything after the first | is stored under
			// that id, with its own | separators intact. For example, 7|a|b stores a|b under 7,
			// while a bare 7 stores 7, because indexOf gives -1.
			if (Utils.isNumeric(cmd))
			{
				idx = Integer.parseInt(cmd);
				String rval = Cmdstrng.substring(Cmdstrng.indexOf("|") + 1);
                synchronized (responseMap) {
                	responseMap.put(idx, rval);
                }
				
				return;
			}
		}
		catch (Exception ex) {}
		
		
		//not a response command figure out which one to handle
		if (cmd.equals(CMD_BROADCAST))
		{
			synchronized (broadcastMessageQ){
				// Joins the two fields with char 3 for MSG_BROADCAST; a frame with fewer than
				// three fields throws, and HandleInput logs it.
				String msg = parts[1] + (char)3 + parts[2];
				broadcastMessageQ.add(msg);
			}
		}
		else if (cmd.equals(CMD_CLIENTACTION))
		{
			synchronized (actionQ){
				// The second and third arguments default to empty when the frame lacks them.
				actionQ.add(new ClientAction(parts[1], parts.length >= 3 ? parts[2] : "", parts.length >= 4 ? parts[3] : ""));
			}
		}
		else if (cmd.equals(CMD_LOADCONFIG))
		{
			// The payload is the third field; clearing busyDialogDisplayed lets the next SENDFILE
			// show its dialog again.
			newConfig = parts[2];
			busyDialogDisplayed = false;
           	busyDialogQ.add("Done|-");
		}
		else if (cmd.equals(CMD_DEVICECHANGE))
		{
			idx = Integer.parseInt(parts[1]);
			// Devices are looked up by K plus the reference number, and unknown references are
			// ignored. The value accepts a decimal comma, so 3,5 is stored as 3.5, and a reference
			// is queued only if deviceQ does not already hold it.
			DeviceInfo di = Registry.devMap.get("K" + idx.toString());
			// need to figure out if this is a device we care about?
			if (di != null){
				di.Value = Double.parseDouble(parts[3].replace(",", "."));
				di.Status.imagefile = parts[4];
				di.Status.status = parts[5];
				
				if (!deviceQ.contains(idx))
					deviceQ.add(idx);
			}
			
		}
		else if (cmd.equals(CMD_MUSICCHANGE))
		{
			MusicPlayer.MusicChange changes = new MusicPlayer.MusicChange(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			synchronized (musicQ){
				musicQ.add(changes);
			}
		}
		else if (cmd.equals(CMD_PLAYMP3))
		{
			synchronized (playerQ){
				playerQ.add(parts[1]);
			}
		}
		else if (cmd.equals(CMD_PLAYWAV))
		{
			try{
				// The decoded audio overwrites one cache file, and playerQ gets its name even when
				// writing failed.
				File file = new File(FileUtils.getActualPath("cache/speakwav.wav"));
	        	try (FileOutputStream output = new FileOutputStream(file)) { // make sure we aren't holding onto the file
	        		output.write(Base64.decode(parts[1]));
	        	}
			}catch(Exception ex){Log.d("HSTOUCH","Error accessing cache dir for playing wav file:" + ex.getMessage());}
			
			synchronized (playerQ){
				playerQ.add("speakwav.wav");
			}
		}
		else if (cmd.equals(CMD_RSS_CHANGE))
		{
			try{
				// The payload holds four fields separated by char 3; a malformed one is printed
				// and dropped without stopping frame handling.
				String[] arr = parts[1].split(String.valueOf((char)3),-1);
				
				RSSDataChangeItem item = new RSSDataChangeItem(arr[0],arr[1],arr[2],arr[3]);
				
				synchronized (rssQ){
					rssQ.add(item);
				}
			}catch(Exception ex){ex.printStackTrace();}
		}
		else if (cmd.equals(CMD_SENDFILE))
		{
			// Resets the idle timer so the main-screen return does not fire during a deploy; the
			// busy dialog starts once, until LOADCONFIG clears busyDialogDisplayed.
			returnToMainScreenTimer = 0;
			if (!busyDialogDisplayed) {
				busyDialogQ.add("START|Deploying Configuration...");
				busyDialogDisplayed = true;
			}
			
			String type = parts[1];
			
			Log.d("HSTOUCH","CMD_SENDFILE Command Type: " + type);
			
			// Names containing a .. path segment are logged and skipped before any FileUtils call.
			if (!hasNoParentSegment(parts[3]))
			{
				Log.d("HSTOUCH","CMD_SENDFILE rejected file name: " + parts[3]);
				return;
			}
			
			// create starts the file with the first chunk, append adds later chunks, and any other
			// type commits it, so the chunks are written in arrival order.
			if (type.equals("create"))
			{
				Log.d("HSTOUCH","Create file: " + parts[3] +"-"+ parts[4]);
				FileUtils.createFile(parts[3]);
				FileUtils.appendToFile(parts[3], parts[4]);
			}
			else if (type.equals("append"))
			{
				FileUtils.appendToFile(parts[3], parts[4]);
			}
				// commit the file
			else
			{
				FileUtils.commitFile(parts[3]);
			}
		}
		else if (cmd.equals(CMD_THERMCHANGE))
		{
			// After parsing, nine fixed negative ids, from -100 down to -180 in steps of 10, are
			// queued for the device-change pass.
			Utils.Process_ThermostatStatus_FromEvraVan(parts[1]);
			deviceQ.add(-100);
			deviceQ.add(-110);
			deviceQ.add(-120);
			deviceQ.add(-130);
			deviceQ.add(-140);
			deviceQ.add(-150);
			deviceQ.add(-160);
			deviceQ.add(-170);
			deviceQ.add(-180);
		}
		else if (cmd.equals(CMD_TIMECHANGE))
		{
			return;
		}
	}
	
	/**
	 * Splits on / or \ and rejects any segment that trims to .., so a/../b fails while a/..b
	 * passes; null fails.
	 */
	private static boolean hasNoParentSegment(String name)
	{
		if (name == null)
			return false;
		for (String segment : name.split("[/\\\\]"))
		{
			if (segment.trim().equals(".."))
				return false;
		}
		return true;
	}
	
	/**
	 * Starts the endless thread that owns reconnection. Each pass of about 100 ms acts only while
	 * Connected is false and tryConnection is set, and clears the flag so one request gives one
	 * attempt. Once the main screen is loaded, it also runs the idle and keepalive timers.
	 * Exceptions are logged and the loop goes on.
	 */
	public static void startConnectionManager()
	{
		new Thread(){
			public void run()
			{
				int check_connection_timer = 0;
				
				while(true)
				{
					try{
						if (Connected == false)
						{
							if (tryConnection == true)
							{
								tryConnection = false;
								
								
								// Profile 0 with no stored address asks the lookup service first;
								// once an address is stored, the next attempt takes the direct
								// branch.
								if(TCP.serverIndex == 0 && myHSLocalIp.equals("") && myHSSelectedTunnelServer.equals("")){
									if(TCP.ConnectMyHS(myHSRequestedLicense)){
										// With several systems the UI is asked to show the license
										// list, and continue skips the rest of this pass, the
										// sleep included.
										if(myHSLicenses != null){
						            		Message msg = Message.obtain();
								        	msg.what = MSG_DISPLAY_LICENSES;
								        	cbHandler.sendMessage(msg);
								        	continue;
							        	}else{
											// With a single system both branches reset and raise
											// tryConnection, so the next pass connects to the
											// stored address.
											if(myHSLocalIp.equals("")){
										    	TCP.disconnect();
												tryConnection();
												continue;
											}else {
												TCP.disconnect();
												tryConnection();
												continue;
											}
							        	}
									}else{
										serverConnectFailed = true;
										Authenticated = false;
										// Before the main screen is loaded, the error goes to the
										// register dialog; after that it is a plain internal
										// message.
										if(!xmlLoaded){
						            		Message msg = Message.obtain();
								        	msg.what = MSG_DIALOG_REGISTER;
								        	msg.obj = "Unable to connect with MyEvraVan service. Make sure you registered your system and entered login info in settings. Server said: " +	TCP.myHSErrorMessage;
								        	cbHandler.sendMessage(msg);
										} else {
						            		Message msg = Message.obtain();
								        	msg.what = MSG_INTERNAL;
								        	msg.obj = "Unable to connect with MyEvraVan service. Make sure you registered your system and entered login info in settings. Server said: " +	TCP.myHSErrorMessage;
								        	cbHandler.sendMessage(msg);
										}
									}
								}else{
									// Set before the socket thread exists, so the wait in Connect
									// cannot finish before that thread has tried.
									Connecting = true;
									startTCPConnection();

									Connect();
								}
								busyDialogQ.add("END|-");
								
								// After a successful handshake all data is refreshed, and the UI
								// is told to load its screens if none are loaded yet.
								if (TCP.Connected == true)
								{
									if (Authenticated == true)
									{								
										Utils.RefreshAllDataFromServer();
										
										if (!xmlLoaded)
										{
						            		Message msg = Message.obtain();
								        	msg.what = MSG_RELOAD_XML;
								        	cbHandler.sendMessage(msg);
										}
									}
									else
									{
										busyDialogQ.add("END|-");
										
										if (!xmlLoaded)
										{
						            		Message msg = Message.obtain();
								        	msg.what = MSG_DIALOG_REGISTER;
								        	msg.obj = "Unable to connect, click OK to retry.";
								        	cbHandler.sendMessage(msg);
										}
									}
								}
							}
						}
						
						Thread.sleep(100);
						
						if (xmlLoaded)
						{
							returnToMainScreenTimer = returnToMainScreenTimer + 100;
							// mainScreenTimeout is in minutes: 5 gives 300000 ms, about 3000
							// passes, and the limit applies only when mainScreenReturn is set.
							if (returnToMainScreenTimer >= Registry.appData.mainScreenTimeout * 60000 && Registry.appData.mainScreenReturn)
							{
								returnToMainScreenTimer = 0;
				        		Message msg = Message.obtain();
						    	msg.what = MSG_SHOW_MAIN_SCREEN;
						    	cbHandler.sendMessage(msg);
							}
						
							//update here
							check_connection_timer = check_connection_timer + 100;
							// About every 30 s, a live session sends a NULL command and waits up
							// to 18 s for the reply, blocking this thread. A dead session is
							// flagged for reconnect unless an attempt is already pending or
							// running.
							if (check_connection_timer >= 30000)
							{
								check_connection_timer = 0;
								
								//try to revive connection
								if (Connected)
								{
									//send null message to check time out on connection
									getResponse(TCP.serverCmd(1, "NULL", ""),8);
								}
								else
								{
									//try to reconnect
									if (tryConnection == false && Connecting == false)
									{
										tryConnection = true;	
									}
								}
							}
						}
					}catch(Exception ex){Log.d("HSTOUCH", "Start connection manager ERROR: " + ex.getMessage());}
				}	
			}
		}.start();
	}
	
	/**
	 * Every 50 ms, forwards flags and queue heads to cbHandler as Messages, one item per queue per
	 * pass, so a backlog drains at one item per 50 ms. exitApp posts MSG_EXIT_APP and ends the
	 * thread, and nothing is posted while cbHandler is null.
	 */
	public static void startCBThread()
	{
		Thread thread;
		
		thread = new Thread(){
			public void run()
			{
				while(true)
				{
					try{
						Thread.sleep(50);
					
						if (cbHandler == null) continue;
						
						if (displayMenu)
						{
							displayMenu = false;
			            	Message msg = Message.obtain();
					        msg.what = MSG_DISPLAY_MENU;
					        msg.obj = null;
					        cbHandler.sendMessage(msg);
						}
						
						if (exitApp)
						{
							exitApp = false;
			            	Message msg = Message.obtain();
					        msg.what = MSG_EXIT_APP;
					        msg.obj = null;
					        cbHandler.sendMessage(msg);
					        
					        //stop the thread
					        break;
						}
						
						if (refreshWidgets)
						{
							refreshWidgets = false;
			            	Message msg = Message.obtain();
					        msg.what = MSG_REFRESH_WIDGETS;
					        msg.obj = null;
					        cbHandler.sendMessage(msg);
						}
						
						if (reloadXML)
						{
							reloadXML = false;
			            	Message msg = Message.obtain();
					        msg.what = MSG_RELOAD_XML;
					        msg.obj = null;
					        cbHandler.sendMessage(msg);
						}
						
						if (actionQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_CLIENT_ACTION;
							msg.obj = actionQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (broadcastMessageQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_BROADCAST;
							msg.obj = broadcastMessageQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (messageQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_INTERNAL;
							msg.obj = messageQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (messageDialogQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_DIALOG;
							msg.obj = messageDialogQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (newConfig != "")
						{
							Message msg = Message.obtain();
							msg.what = MSG_NEWCONFIG;
							msg.obj = newConfig;
							cbHandler.sendMessage(msg);
							newConfig = "";
						}
						
						// deviceQ is not polled here; the message carries no item and is posted
						// again on each pass while the queue is non-empty.
						if (deviceQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_DEVICECHANGE;
							cbHandler.sendMessage(msg);
						}
						
						if (rssQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_RSS;
							msg.obj = rssQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (musicQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_MUSIC;
							msg.obj = musicQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (progressQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_UPDATE_PROGRESS;
							msg.obj = progressQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (busyDialogQ.size() > 0)
						{
							Message msg = Message.obtain();
							msg.what = MSG_DIALOG_BUSY;
							msg.obj = busyDialogQ.poll();
							cbHandler.sendMessage(msg);
						}
						
						if (playerQ.size() > 0)
						{
							//do something with the speak queue
							Message msg = Message.obtain();
							msg.what = MSG_PLAY_WAV;
							msg.obj = playerQ.poll();
							cbHandler.sendMessage(msg);
						}
						
					}catch(Exception ex){
						//show we have an error message
						Log.d("HSTOUCH", "Error handling queues: " + ex.getMessage());
					}
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Waits for the reply with the given id and removes it from responseMap, so each reply is
	 * returned once. The wait lasts timeout plus 10 seconds, so 8 gives 18 s. WFR TIMEOUT comes
	 * back when the wait ends, or at once if Connected is false, which also covers the 0 id from a
	 * serverCmd that sent nothing.
	 */
	public static String getResponse(int index, int timeout)
	{
		long deadline = System.currentTimeMillis() + (timeout+10) * 1000;  //add time out in milliseconds to base time
		
		do
		{
			try {
				if (Connected == false) return "WFR TIMEOUT";
				
				//try and get the response
				synchronized(responseMap){
	                String rval = responseMap.remove(index);
	                if (rval != null) return rval;
				}
				
				Thread.sleep(0);
			} catch (Exception ex) {Log.d("HSTOUCH","Error in GetResponse: " + ex.getMessage());}
			
		} while (System.currentTimeMillis() <=deadline);
		
		return "WFR TIMEOUT";
		
	}

	/**
	 * Queues one frame and returns its transaction id for getResponse; the id is taken and the
	 * frame added under the outQ lock, so id order matches queue order. Example: index 1, cmd NULL
	 * and id 7 give COMMAND|7|NULL| followed by char 2. When not connected it returns 0 and queues
	 * nothing; outside startup it shows Not Connected once, until a connection clears the flag.
	 */
	public static int serverCmd(int cmd_index, String cmd, String parms)
	{
		try {
			int id;
			if (Connected == true)
			{
				synchronized (outQ){
					id = transactionID++;
					outQ.add(GetCommandString(cmd_index) + "|" + id + "|" + cmd + "|" + parms + (char)2);
				}
			}
			else
			{
				Log.d("HSTOUCH", "Server Cmd-Not Connected");
				if ((!startingUp) && (!notConnectedMessageDisplayed))
				{
					notConnectedMessageDisplayed = true;
					messageQ.add("Not Connected");
			
				}
				return 0;
			}
			
			return id;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Starts a background thread that binds a multicast socket to UDP port 1900, the SSDP port,
	 * and logs each datagram's sender and text. Datagrams are read into 1024-byte buffers, so
	 * longer ones are cut off. After an I/O error the socket is closed, and a new one is opened
	 * one second later.
	 */
	public static void listen() throws IOException {
		
		Runnable multicastUPNP = 
				new Runnable() {
					public void run() {
						while (true) {
							try (MulticastSocket clientSocket = new MulticastSocket(1900)) {
								clientSocket.setTimeToLive(4);
								clientSocket.setReuseAddress(true);
								
								while (true) {
									byte[] receiveData = new byte[1024];
									
									DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
									clientSocket.receive(receivePacket);
									
									String msg = new String(receivePacket.getData(), 0, receivePacket.getLength());
									Log.v("MULTI","Receiving a Multicast from [" + receivePacket.getAddress().getHostAddress() + ":" + receivePacket.getPort() + "]");
									
									Log.v("MULTI","Data: " + msg);
									
								}
							} catch (IOException ex) {
								Log.v("MULTI","UPNP network exception", ex);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ignored) {}
							}
						}	
					};
				};
			
				//listen for upnp multicast broadcasts and log them
				sListener = new Thread(multicastUPNP);
				sListener.start();
	}	
	
	/**
	 * Maps serverCmd's index to the first field of an outgoing frame; any index other than 10, 20,
	 * 1, 2 or 3 gives an empty field, so the frame begins with |.
	 */
	final public static String GetCommandString(int cmd)
	{
		switch (cmd)
		{
			case 10:
				return "CONNECT";
				
			case 20:
				return "DISCONNECT";
				
			case 1:
				return "COMMAND";
				
			case 2:
				return CMD_BROADCAST;
				
			case 3: 
				return "COMMAND_NOACK";
	
			default:
				return "";	
		}
	}
	
}
