/*
 * Replaces the main screen's dataList with the body of a successful response. A failed or
 * empty-body response leaves the list as it was, and a network failure only prints the trace.
 */
package app.api;

import java.util.List;

import app.callbacks.MainHomeHolder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Puts the main list the server returns into the main screen's dataList.
 */
public final class ApiCallback implements Callback<List<Object>> {
    public final MainHomeHolder holder;

    public ApiCallback(MainHomeHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onResponse(Call<List<Object>> call, Response<List<Object>> response) {
        List<Object> body = response.body();
        if (response.isSuccessful() && body != null) {
            // Clearing first leaves the list holding only this response, not earlier entries.
            holder.mainActivity.dataList.clear();
            holder.mainActivity.dataList.addAll(body);
        }
    }

    @Override
    public void onFailure(Call<List<Object>> call, Throwable t) {
        t.printStackTrace();
    }
}
