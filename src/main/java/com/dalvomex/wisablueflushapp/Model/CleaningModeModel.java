/*
 * Holds only the remaining time of the cleaning mode.
 */
package com.dalvomex.wisablueflushapp.Model;

public class CleaningModeModel {

    public int remainingTime;
}
