package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
* Callback for an auth token renewal.
* If ok it calls a initial request again with the renewd token
*/
class AuthRetryTokenCallback
implements ResultCallback {
    final AuthRetryCallback callback;

    AuthRetryTokenCallback(AuthRetryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        // Resends with the new token straight to the caller's callback, so a second 401 is passed
        // on rather than refreshing again.
        if (status == ResultCode.OK) {
            callback.client.postAuthenticated(callback.first, callback.second, callback.third, WelleliaWebClient.getAccessToken(), callback.resultCallback);
        } else {
            callback.resultCallback.onResult(status, message, response);
        }

    }
}
