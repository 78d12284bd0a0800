/*
 * Finishes the refresh started by ThreeArgAuthRetryCallback. On OK it reissues postAuthenticated
 * with the stored url and strings and the token now returned by getAccessToken; on failure the
 * refresh result goes to the original caller.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class ThreeArgAuthRetryTokenCallback implements ResultCallback {
    final ThreeArgAuthRetryCallback callback;

    ThreeArgAuthRetryTokenCallback(ThreeArgAuthRetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.OK) {
            callback.client.postAuthenticated(callback.url, callback.first, callback.second, WelleliaWebClient.getAccessToken(), callback.resultCallback);
        } else {
            callback.resultCallback.onResult(status, message, response);
        }
    }
}
