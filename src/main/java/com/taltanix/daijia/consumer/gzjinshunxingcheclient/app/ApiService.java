/*
 * Declares the one form-encoded POST to /bindDevice for Retrofit; each argument goes out as a
 * named form field, and the JSON reply is parsed into ApiResult and passed to the callback.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.app;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.params.ApiResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {
    /**
     * ApiServer recomputes token as an MD5 over the other five fields sorted by key, the scheme
     * SecurityUtils.getToken follows.
     */
    @FormUrlEncoded
    @POST("/bindDevice")
    void bindDevice(@Field("phone") String phone, @Field("deviceType") String deviceType, @Field("cid") String cid,
                    @Field("appKey") String appKey, @Field("timestamp") String timestamp, @Field("token") String token,
                    Callback<ApiResult> callback);
}
