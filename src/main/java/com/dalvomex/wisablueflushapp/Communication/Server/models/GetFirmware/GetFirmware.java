/*
 * Gson model for the firmware listing reply, binding productName, defaultChannelId and a list of
 * Channel entries from the JSON by field name.
 */
package com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetFirmware {

    @SerializedName("productName")
    @Expose
    private String productName;
    @SerializedName("defaultChannelId")
    @Expose
    private Integer defaultChannelId;
    @SerializedName("channels")
    @Expose
    private List<Channel> channels = null;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Integer getDefaultChannelId() {
        return defaultChannelId;
    }

    public void setDefaultChannelId(Integer defaultChannelId) {
        this.defaultChannelId = defaultChannelId;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

}
