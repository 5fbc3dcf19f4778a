/*
 * Carries one flag telling whether a calibration command was sent to the ipee.
 */
package com.dalvomex.wisablueflushapp.Model;

public class IpeeCalibrationModel {

    public boolean commandSendToIpee;
}
