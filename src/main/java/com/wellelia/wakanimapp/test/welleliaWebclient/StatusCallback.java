package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
* To get a response from a async rest request
* where only the status is of interest
*/
public interface StatusCallback {

    /**
     * Gets only the status, and the message and body are not passed.
     */
    void onStatus(ResultCode status);

}
