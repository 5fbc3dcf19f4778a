/*
 * Gson model for the channel token reply, binding the JSON field channelToken to its one string
 * field.
 */
package com.dalvomex.wisablueflushapp.Communication.Server.models.GetChannelToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetChannelToken {

    @SerializedName("channelToken")
    @Expose
    private String channelToken;

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

}
