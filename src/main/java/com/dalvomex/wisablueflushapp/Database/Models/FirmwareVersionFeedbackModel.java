/*
 * Plain record of a firmware version logged for one product number and snr.
 */
package com.dalvomex.wisablueflushapp.Database.Models;

public class FirmwareVersionFeedbackModel
{
    public int id;

    public int productNumber;

    public int snr;

    public String fwVersion;

    public String loggedAt;
}
