/*
 * Completes the 401 path of GetRequestCallback. After a successful token refresh it repeats the
 * GET for the stored url with the new access token and hands the result to the caller's
 * resultCallback.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.os.Bundle;
import android.util.Log;

import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
* Callback for an auth token renewal.
* If ok it calls a initial request again with the renewd token
*/
class TokenRefreshCallback implements ResultCallback {
    final GetRequestCallback callback;

    TokenRefreshCallback(GetRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.OK) {
            callback.client.getAsync(callback.url, WelleliaWebClient.getAccessToken(), callback.resultCallback);
        } else {
            // On a failed refresh, the message, if there is one, is logged and sent to Firebase
            // Analytics. The client's redirectToInvalidAccount is then called instead of reporting
            // a result.
            if (message != null) {
                Log.d(WelleliaWebClient.TAG, message);
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                WelleliaAndroidApplication.firebaseAnalytics.logEvent("getAuthTokenRefreshTokenError", bundle);
            }
            callback.client.redirectToInvalidAccount();
        }
    }
}
