/*
 * Plain holder for one request's status, message and response body. The no-argument constructor
 * leaves all three null. The body can only be set through the three-argument constructor, while
 * status and message also have setters.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

public class RequestResult {

    private WelleliaWebClient.ResultCode status;
    private String message;
    private String body;

    public RequestResult() {
        this.status = null;
        this.message = null;
        this.body = null;
    }

    public RequestResult(WelleliaWebClient.ResultCode status, String message, String body) {
        this.status = status;
        this.message = message;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }

    public WelleliaWebClient.ResultCode getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(WelleliaWebClient.ResultCode status) {
        this.status = status;
    }
}
