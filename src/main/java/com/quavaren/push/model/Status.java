package com.quavaren.push.model;

/**
 * State of the topic refresh.
 */
public enum Status {
    NONE,
    LOADING,
    ERROR
}
