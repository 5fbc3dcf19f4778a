/*
 * Holds the auto-flush range settings: a range mode byte plus the far measurement and the person
 * on/off thresholds.
 */
package com.dalvomex.wisablueflushapp.Model;

public class AutoFlushThresholdsModel {

    public enum RoomSize
    {
        ROOM_SIZE_SMALL,
        ROOM_SIZE_MEDIUM,
        ROOM_SIZE_LARGE,
        ROOM_SIZE_CUSTOM,
        ROOM_SIZE_ENUM_MAX
    }

    /**
     * Stores a RoomSize ordinal; the thresholds screen sets it to ROOM_SIZE_CUSTOM before saving.
     */
    public byte autoFlushRangeMode;

    public int lastFarMeasurement;
    public int personOn;
    public int personOff;
}
