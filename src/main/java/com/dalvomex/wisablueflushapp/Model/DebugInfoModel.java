/*
 * Plain holder for device debug data: a four-part version, the state, several timers, the last
 * close and far sensor measurements, the vacation mode flag and the sensor failure counters.
 */
package com.dalvomex.wisablueflushapp.Model;

public class DebugInfoModel
{
    public int versionMajor;
    public int versionMinor;
    public int versionBeta;
    public int versionRevision;

    public int state;
    public int intervalTimer;
    public int lastCloseLeftMeasurement;
    public int lastCloseRightMeasurement;

    public int farPower;
    public int lastFarMeasurement;
    public int varFarThreshold;
    public int vacationTimer;

    public boolean vacationModeActive;
    public int recalibrateTimer;
    public int sensorWakeFailures;
    public int sensorConfigFailures;
}
