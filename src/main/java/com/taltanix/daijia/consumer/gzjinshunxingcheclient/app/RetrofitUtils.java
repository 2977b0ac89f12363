/*
 * Builds a new Retrofit RestAdapter on each call, pointed at the api_url string resource, and
 * returns an implementation of the given interface, such as ApiService.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.app;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;

import retrofit.RestAdapter;

public class RetrofitUtils {
    public static <T> T create(Class<T> service) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Application.getContext().getString(R.string.api_url))
                .build();
        return restAdapter.create(service);
    }
}
