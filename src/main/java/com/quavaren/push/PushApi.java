/*
 * Retrofit interface for the push server. It covers registering a device's FCM token, fetching the
 * app's topics with one device's subscription state, sending changed subscriptions, and logging
 * received or clicked events. Writes answer with a PushResponse.
 */
package com.quavaren.push;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.TopicList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * The push API. Paths are relative to the base URL given to Jacapush.Builder.
 */
interface PushApi {
    @POST("devices")
    Call<PushResponse> registerDevice(@Body DeviceRegistration registration);

    /**
     * Both values are sent as URL query parameters, which Retrofit encodes.
     */
    @GET("topics")
    Call<TopicList> getTopics(@Query("packageName") String packageName,
                              @Query("deviceId") String deviceId);

    @PUT("subscriptions")
    Call<PushResponse> updateSubscriptions(@Body SubscriptionUpdate update);

    @POST("events")
    Call<PushResponse> logEvent(@Body Event event);
}
