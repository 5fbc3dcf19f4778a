package com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for one file of a package: where to download it, its SHA-256 as hex text and its
 * properties (fwVersion, appProtocolVersion).
 */
public class File {

    @SerializedName("downloadUrl")
    @Expose
    private String downloadUrl;
    @SerializedName("hash")
    @Expose
    private String hash;
    @SerializedName("properties")
    @Expose
    private List<Property> properties = null;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getHash() {
        return hash;
    }

    public List<Property> getProperties() {
        return properties;
    }

}
