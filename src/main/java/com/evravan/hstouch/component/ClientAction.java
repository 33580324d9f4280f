package com.evravan.hstouch.component;

/**
 * The three strings of a CLIENTACTION pushed by the server.
 */
public class ClientAction {
	public String action;
	public String actionString;
	public String actionControlID;

	public ClientAction(String action, String actionString, String actionControlID) {
		this.action = action;
		this.actionString = actionString;
		this.actionControlID = actionControlID;
	}
}
