/*
 * Plain holder for battery and adapter voltages, energy and operation mode, and a battery-empty
 * flag.
 */
package com.dalvomex.wisablueflushapp.Model;

public class BatteryModel
{
    public int voltageBattery;
    public int voltageAdapter;
    public int energyMode;
    public int operationSituation;
    public boolean batteryEmpty;
}
