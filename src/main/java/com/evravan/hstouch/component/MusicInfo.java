/*
 * Holds the reported state of one music player plugin: transport state, volume, track, album and
 * artist details, play statistics and lyrics. UpdateStatus asks Utils to refresh the player
 * identified by a0_PlugName and a0_APINum.
 */
package com.evravan.hstouch.component;

import android.graphics.Bitmap;

import com.evravan.utils.Utils;

import java.util.Date;

public class MusicInfo
{
    public String a0_PlugName = "";
    public int a0_APINum = 0;
    public int a0_PINum = 0;
    public String a0_MusicName = "";

    public int b00_PlayerState = 0;
    public int b01_Volume = 0;
    public int b02_PlayerPosition = 0;
    public String b03_Track_Stream_Title = "";
    public String b04_Album_Name = "";
    public String b05_Artist_Name = "";
    public String b06_Album_Art_File = "";
    public Bitmap b06_Album_Art_Image = null;
    public boolean b07_PlayerMute = false;
    public int b08_Shuffle = 0;
    public int b09_Repeat = 0;

    public int c10_Track_Length = 0;
    public int c11_Year_Recorded = 0;
    public int c12_User_Rating = 0;
    public Date c13_Last_Played = null;
    public int c14_Times_Played = 0;
    public int c15_Sample_Rate = 0;
    public int c16_Bit_Rate = 0;
    public String c17_Comment = "";
    public String c18_Lyrics = "";

    public String LastAlbum = "";
    public String Last_Track_Stream_Title = "";

    public MusicInfo()
    {
    }

    /// <summary>
    /// get player info
    /// </summary>
    public void UpdateStatus()
    {
        // Only the plugin name and API number identify the player in this call; the other fields
        // are not read here.
        Utils.UpdateMusicPlayerInfo(a0_PlugName, a0_APINum, true);
    }
}
