/*
 * Plain holder for one channel id, its four-part version and a force-update flag.
 */
package com.dalvomex.wisablueflushapp.Model;

public class ChannelDataModel
{
    public int channelId;
    public int versionMajor;
    public int versionMinor;
    public int versionBeta;
    public int versionRevision;
    public boolean forceUpdate;
}
