/*
 * Holds one thermostat sensor's state in public fields with no methods or checks, so code that
 * fills an instance writes each value directly, and readers see Java defaults (0, false, null) for
 * anything never set.
 */
package com.evravan.hstouch.component;

/**
 * Contains information about a Sensor, given to the client by the server.
 */

public class ThermSensor {

    public int SensNumber;
    public String SensPlugName;
    public int SensThermNumber;

    /**
     * Six capability flags, each false until assigned.
     */
    public boolean Supports_0CoolSet;
    public boolean Supports_1DirectSet;
    public boolean Supports_2Hold;
    public boolean Supports_3HoldOverride;
    public boolean Supports_4Aux;
    public boolean Supports_5OpStatus;

    public double Current_Temp;
    public int Current_HeatSet;
    public int Current_CoolSet;
    public int Current_Set_Mode;

    public int Current_Hold_Set;
    public int Current_Op_Mode;
    public int Current_OpStatus;
    public int Current_Fan;
    public int Current_Fan_Set;

    public int NumSetbacks;

    public String DeviceImage;

}
