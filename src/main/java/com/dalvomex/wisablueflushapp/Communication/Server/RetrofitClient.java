package com.dalvomex.wisablueflushapp.Communication.Server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvomex.wisablueflushapp.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one PortalAPI client of the app. The portal's base address is the portal_base_url
 * string resource, JSON goes through Gson, and callbacks come on the main thread, as the screens
 * that show dialogs from them expect.
 */
public class RetrofitClient
{
    private static PortalAPI portalAPI = null;

    public static PortalAPI getClient(Context context)
    {
        if (portalAPI == null)
        {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Executor mainThreadExecutor = new Executor()
            {
                @Override
                public void execute(Runnable command)
                {
                    mainHandler.post(command);
                }
            };

            portalAPI = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.portal_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainThreadExecutor)
                    .build()
                    .create(PortalAPI.class);
        }
        return portalAPI;
    }
}
