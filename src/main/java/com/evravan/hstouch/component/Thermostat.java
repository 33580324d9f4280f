package com.evravan.hstouch.component;

import java.util.HashMap;
import java.util.Queue;

/**
 * Contains information about a Thermostat, given to the client by the server.
 */

public class Thermostat {
    public String ThermName;
    public String ThermLocation;
    public int ThermNumber;
    public String PlugName;
    public int NumSensors;
    /**
     * NumSensors is assigned apart from this map, so it can differ from Sensors.size().
     */
    public HashMap<String, ThermSensor> Sensors = new HashMap<String, ThermSensor>();

    /**
     * Null until assigned elsewhere.
     */
    public Queue<Integer> SendQueue;


}
