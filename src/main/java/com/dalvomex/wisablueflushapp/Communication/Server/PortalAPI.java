/*
 * Declares the Retrofit calls to the portal server: listing firmware downloads for a channel token
 * and protocol range, fetching a file by full address, posting firmware status feedback and
 * requesting a channel token.
 */
package com.dalvomex.wisablueflushapp.Communication.Server;

import com.dalvomex.wisablueflushapp.Communication.Server.models.GetChannelToken.GetChannelToken;
import com.dalvomex.wisablueflushapp.Communication.Server.models.GetFirmware.GetFirmware;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface PortalAPI
{

    @Headers("Accept: application/json")
    @GET("/api/v1/downloads?productToken=YOUR_PRODUCT_TOKEN")
    Call<GetFirmware> getFirmware(@Query("channelToken") String channelToken, @Query("appProtocolVersion[min]") int appProtocolVersionMin, @Query("appProtocolVersion[max]") int appProtocolVersionMax);

    @Headers("Accept: application/octet-stream")
    @GET
    Call<ResponseBody> downloadFile(@Url String downloadUrl);

    @Headers("Accept: application/json")
    @POST("/api/v1/devices/status/")
    Call<ResponseBody> sendFirmwareFeedback(@Body RequestBody firmwareVersionFeedbackBody);

    @Headers("Accept: application/json")
    @POST("/api/v1/downloads/channelToken/")
    Call<GetChannelToken> getChannelToken(@Body RequestBody createChannelTokenBody);
}
