package com.wellelia.wakanimapp.common.models;

/**
 * The reply of an account registration: its status and the server's messages.
 */
public class RegisterMinimalResult {

    private RegisterResult status;
    private String[] messages;

    public RegisterResult getStatus() {
        return status;
    }

    public void setStatus(RegisterResult status) {
        this.status = status;
    }

    public String[] getMessages() {
        return messages;
    }
}
