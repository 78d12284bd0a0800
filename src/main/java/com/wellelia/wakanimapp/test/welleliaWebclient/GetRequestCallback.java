/*
 * Handles the result of a GET. OK passes straight to the caller, and other failures also go to the
 * caller directly. A 401 starts a token refresh, and TokenRefreshCallback then repeats the GET for
 * url.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.os.Bundle;
import android.util.Log;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
 * Callback for an initial request. If not authorized
 * retrys an token refresh
 */
class GetRequestCallback
implements ResultCallback {
    final WelleliaWebClient client;
    final ResultCallback resultCallback;
    /**
     * Kept so that TokenRefreshCallback can repeat the same GET after a refresh.
     */
    final String url;

    GetRequestCallback(
            WelleliaWebClient client,
            ResultCallback resultCallback,
            String url) {
        this.client = client;
        this.resultCallback = resultCallback;
        this.url = url;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.OK) {
            resultCallback.onResult(status, message, response);
        } else {
            if (status == ResultCode.NETWORK_STATUS_CODE_401) {
                client.refreshAccessToken(new TokenRefreshCallback(this));
            } else {
                resultCallback.onResult(status, message, response);
            }
            // Runs for every non-OK status, including the 401 branch: it logs the message and
            // sends it to Firebase Analytics, and a null message skips both.
            if (message != null) {
                Log.d(WelleliaWebClient.TAG, message);
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                WelleliaAndroidApplication.firebaseAnalytics.logEvent("makeGetRequestError", bundle);
            }
        }
    }
}
