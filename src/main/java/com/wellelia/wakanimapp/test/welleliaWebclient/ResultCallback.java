package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
* To get a response from a async rest request
*/
public interface ResultCallback {
    /**
     * Implementations here take the second argument as message and the third as the response.
     */
    void onResult(ResultCode status, String code, String result);
}
