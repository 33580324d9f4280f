/*
 * Identifies a music player by plugin name and API number and holds its latest status, album,
 * artist and track. The nested MusicChange pairs the same identity with a change type.
 */
package com.evravan.hstouch.component;

public class MusicPlayer
{
    public String pluginName;
    public int apiNumber;
    public int status;
    public String album;
    public String artist;
    public String track;

    public MusicPlayer(String PlugName, int APINumber)
    {
        pluginName = PlugName;
        apiNumber = APINumber;
    }

    public static class MusicChange
    {
        public int changeType;
        public String pluginName;
        public int apiNumber;

        public MusicChange(String PlugName, int APINumber, int ChangeType)
        {
            pluginName = PlugName;
            apiNumber = APINumber;
            changeType = ChangeType;
        }
    }
}
