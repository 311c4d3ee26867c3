package com.quavaren.push.model;

/**
 * The push API's answer to a write: {"success": true, "message": "..."}.
 */
public class PushResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
