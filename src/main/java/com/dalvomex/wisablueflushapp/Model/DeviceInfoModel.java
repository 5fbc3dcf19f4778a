/*
 * Plain holder for device identity and status: flags for debug, ipee sensor, pin and pin reset,
 * the product and serial numbers, the production year and week, and a four-part version.
 */
package com.dalvomex.wisablueflushapp.Model;

public class DeviceInfoModel
{
    public boolean ahfDebugActive;
    public boolean ipeeSensorActive;
    public boolean pinResetActive;
    public boolean pinActive;
    public int productNumber;
    public int serialNumber;
    public int productionYear;
    public int productionWeek;
    public int versionMajor;
    public int versionMinor;
    public int versionBeta;
    public int versionRevision;
}
