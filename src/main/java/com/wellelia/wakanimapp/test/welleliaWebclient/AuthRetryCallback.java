/*
 * Wraps a three-string authenticated POST. A 401 result starts a token refresh, and that refresh's
 * callback reissues the POST with the new access token; any other result goes to the caller
 * unchanged. The reissued request reports straight to resultCallback, so this pair does not
 * refresh a second 401 again.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

/**
 * Callback for an initial request. If not authorized
 * retrys an token refresh
 */
class AuthRetryCallback implements ResultCallback {
    final WelleliaWebClient client;
    final String first;
    final String second;
    final String third;
    final ResultCallback resultCallback;

    AuthRetryCallback(WelleliaWebClient client, String first, String second, String third, ResultCallback resultCallback) {
        this.client = client;
        this.first = first;
        this.second = second;
        this.third = third;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.NETWORK_STATUS_CODE_401) {
            client.refreshAccessToken(new AuthRetryTokenCallback(this));
        } else {
            resultCallback.onResult(status, message, response);
        }
    }
}
