/*
 * Handles the result of a delete request. A 401 starts a token refresh through
 * OneArgRetryTokenCallback, which repeats the delete for url with the new token; every other
 * status reaches resultCallback unchanged.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class OneArgRetryCallback implements ResultCallback {
    final WelleliaWebClient client;
    /**
     * Read by OneArgRetryTokenCallback when it repeats the request.
     */
    final String url;
    final ResultCallback resultCallback;

    OneArgRetryCallback(WelleliaWebClient client, String url, ResultCallback resultCallback) {
        this.client = client;
        this.url = url;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.NETWORK_STATUS_CODE_401) {
            client.refreshAccessToken(new OneArgRetryTokenCallback(this));
        } else {
            resultCallback.onResult(status, message, response);
        }
    }
}
