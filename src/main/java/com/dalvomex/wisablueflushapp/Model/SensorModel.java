/*
 * Holds the left and right distance readings.
 */
package com.dalvomex.wisablueflushapp.Model;

public class SensorModel
{
    public int leftDistance;
    public int rightDistance;
}
