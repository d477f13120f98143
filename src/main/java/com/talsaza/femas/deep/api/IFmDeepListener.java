package com.talsaza.femas.deep.api;

import com.talsaza.femas.deep.bean.DeepSupervise;

/**
 * Receives the result of FemasDeepApi.getDeepInfo: the collected details on success, the error
 * otherwise.
 */
public interface IFmDeepListener {
    void callBack(boolean done, String err, DeepSupervise data);
}
