package app.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Added to the API client's OkHttp chain; passes each call on unchanged.
 */
public final class ResponseInterceptor implements Interceptor {
    public static final ResponseInterceptor INSTANCE = new ResponseInterceptor();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
