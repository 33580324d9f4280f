/*
 * Number and names of zones for one plugin; ZoneNames starts null.
 */
package com.evravan.hstouch.component;

public class MusicZones
{
    public String PlugName = "";

    public int Zones = 0;
    public String[] ZoneNames;
}
