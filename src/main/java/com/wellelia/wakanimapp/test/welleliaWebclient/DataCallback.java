package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
* To get data parsed from a rest response
*/
public interface DataCallback<T> {
    /**
     * Status and message come with the parsed data, so failures arrive through this method too.
     */
    void onData(ResultCode status, String message, T data);
}
