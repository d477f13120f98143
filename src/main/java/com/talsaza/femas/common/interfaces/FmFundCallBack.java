package com.talsaza.femas.common.interfaces;

import retrofit2.Call;

/**
 * The steps of one request to the fund server: before it, its answer or failure, then the end.
 */
public interface FmFundCallBack<T> {
    default void beforeRequest() {
    }

    void onSuccess(Call<T> call, T response);

    void onFailure(Call<T> call, Throwable t);

    void onResponse();
}
