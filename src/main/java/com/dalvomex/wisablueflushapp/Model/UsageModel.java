/*
 * Holds usage counters for each flush type plus the uptime; the two getters add the counters up.
 */
package com.dalvomex.wisablueflushapp.Model;

public class UsageModel
{
    public int automaticFlush;
    public int hygienicFlush;
    public int hydroFlush;
    public int fullFlush;
    public int halfFlush;
    public int uptime;

    /**
     * Counts automatic, hygienic and hydro flushes as full flushes; e.g. 2 full, 3 automatic, 1
     * hygienic and 4 hydro give 10.
     */
    public int getTotalFullFlushes()
    {
        return this.fullFlush + this.automaticFlush + this.hygienicFlush + this.hydroFlush;
    }

    public int getTotalFlushes()
    {
        return this.fullFlush + this.automaticFlush + this.hygienicFlush + this.hydroFlush + this.halfFlush;
    }

}
