/*
 * Plain holder for ipee sensor state, calibration and flow values, flush counters and version.
 * Full and half flushes are each counted in two parts, forced and walk-away, and the two getters
 * add each pair up.
 */
package com.dalvomex.wisablueflushapp.Model;

public class IpeeInfoModel {

    public byte sensorState;
    public byte fullStatus;
    public int adcCalValue;
    public int calFlushDuration;
    public int lastFlushDuration;
    public int checkAdcValue;
    public int clogged;
    public int slowFlow;
    public int forcedFullFlush;
    public int forcedHalfFlush;
    public int ipeeCounter;
    public int versionMajor;
    public int versionMinor;
    public int versionBeta;
    public int versionRevision;
    public int walkAwayFullFlush;
    public int walkAwayHalfFlush;
    public int protocolVersion;

    /**
     * Adds forced and walk-away full flushes; e.g. 3 forced and 5 walk-away give 8. This is plain
     * int addition, so a sum past Integer.MAX_VALUE wraps to a negative value.
     */
    public int getTotalFullFlushes()
    {
        return this.forcedFullFlush + this.walkAwayFullFlush;
    }

    /**
     * Half-flush total from the same two sources.
     */
    public int getTotalHalfFlushes()
    {
        return this.forcedHalfFlush + this.walkAwayHalfFlush;
    }

}
