package com.dalvomex.wisablueflushapp.Model;

/**
 * Device diagnostics: a four-part firmware version, sensor readings and timers.
 */
public class DebugInfoModel
{
    public int versionMajor;
    public int versionMinor;
    public int versionBeta;
    public int versionRevision;

    public int state;
    public int intervalTimer;
    public int lastCloseLeftmeasurement;
    public int lastCloseRightmeasurement;

    public int farPower;
    public int lastFarmeasurement;
    public int varFarTreshold;
    public int vacationTimer;

    public boolean vacationModeActive;
    public int recalibrateTimer;
    public int sensorWakeFailuress;
    public int sensorConfigFailures;
}
