/*
 * Receives the outcome of a token refresh started by OneArgRetryCallback. On OK it repeats the
 * delete with the refreshed token; otherwise the refresh failure is passed to the original caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class OneArgRetryTokenCallback implements ResultCallback {
    final OneArgRetryCallback callback;

    OneArgRetryTokenCallback(OneArgRetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.OK) {
            callback.client.deleteAsync(callback.url, WelleliaWebClient.getAccessToken(), callback.resultCallback);
        } else {
            callback.resultCallback.onResult(status, message, response);
        }
    }
}
