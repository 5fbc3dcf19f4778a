/*
 * Plain holder for device settings: flush feature flags, an operation mode for each power source,
 * a colour, reservoir sizes, timeouts and a gesture choice.
 */
package com.dalvomex.wisablueflushapp.Model;

public class SettingsModel
{
    public boolean hygFlushActive;
    public boolean walkAwayFlushActive;
    public int operationModeHydrogenerator;
    public int operationModeAdapter;
    public int operationModeBattery;
    public boolean singleMode;
    public int colorX;
    public int colorRed;
    public int colorGreen;
    public int colorBlue;
    public int reservoirBig;
    public int reservoirSmall;
    public int vacationTimeout;
    public int hygFlushTimeoutDays;

    public static final int NORMAL_GESTURE = 0;
    public static final int UP_DOWN_GESTURE = 1;

    /**
     * Boxed and null by default, so "not set" stays distinct from a real choice; set values are
     * NORMAL_GESTURE (0) or UP_DOWN_GESTURE (1).
     */
    public Integer selectedGesture = null;
    public Byte unused1 = null;
    public Byte unused2 = null;
    public Byte unused3 = null;
    public Byte unused4 = null;
}
