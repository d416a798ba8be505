package app.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The shop server's REST API, created by Retrofit against https://app.pelredor.example/.
 */
public interface ApiService {

    @GET("api/main/list")
    Call<List<Object>> getMainList();
}
