/*
 * Plain data holder for one firmware file record, with its channel, package, hash, file name,
 * version, mandatory flag and protocol version.
 */
package com.dalvomex.wisablueflushapp.Database.Models;

public class FirmwareFileModel
{
    public int id;

    public int channelId;

    public String channelName;

    public int packageId;

    public String fileHash;

    public String fileName;

    public String fwVersion;

    public boolean mandatory;

    public int appProtocolVersion;
}
