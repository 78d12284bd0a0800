/*
 * Handles the result of an authenticated POST to url with two string arguments. On a 401 it asks
 * the client to refresh the access token, and ThreeArgAuthRetryTokenCallback then repeats the
 * POST; any other status is delivered unchanged to resultCallback. The repeated POST reports
 * directly to resultCallback.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class ThreeArgAuthRetryCallback implements ResultCallback {
    final WelleliaWebClient client;
    final String url;
    final String first;
    final String second;
    final ResultCallback resultCallback;

    ThreeArgAuthRetryCallback(WelleliaWebClient client, String url, String first, String second, ResultCallback resultCallback) {
        this.client = client;
        this.url = url;
        this.first = first;
        this.second = second;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(ResultCode status, String message, String response) {
        if (status == ResultCode.NETWORK_STATUS_CODE_401) {
            client.refreshAccessToken(new ThreeArgAuthRetryTokenCallback(this));
        } else {
            resultCallback.onResult(status, message, response);
        }
    }
}
