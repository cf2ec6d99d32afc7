package com.altarel.IMP.featuredtracks.network;

import com.altarel.IMP.featuredtracks.FeaturedTracksTokens;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs every request with the X-RSL-AUTHORIZATION token of the configured SDK name and key.
 */
public class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("X-RSL-AUTHORIZATION", FeaturedTracksTokens.buildToken())
                .build();
        return chain.proceed(request);
    }
}
