package com.evravan.hstouch.component;

/**
 * The four strings of an RSSDATACHANGE: row 0's item of table in the feed at url reads value.
 */
public class RSSDataChangeItem {
	public String url;
	public String table;
	public String item;
	public String value;

	public RSSDataChangeItem(String url, String table, String item, String value) {
		this.url = url;
		this.table = table;
		this.item = item;
		this.value = value;
	}
}
