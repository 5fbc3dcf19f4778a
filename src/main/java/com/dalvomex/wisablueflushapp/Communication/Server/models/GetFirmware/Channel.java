package com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for one firmware channel of the listing and its newest package.
 */
public class Channel {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("package")
    @Expose
    private Package _package;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Package getPackage() {
        return _package;
    }

}
