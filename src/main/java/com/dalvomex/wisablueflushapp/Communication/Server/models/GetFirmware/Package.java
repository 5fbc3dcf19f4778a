package com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target for a firmware package; a higher id is a newer package of its channel.
 */
public class Package {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("mandatory")
    @Expose
    private boolean mandatory;
    @SerializedName("files")
    @Expose
    private List<File> files = null;

    public int getId() {
        return id;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public List<File> getFiles() {
        return files;
    }

}
