/*
 * STAND-IN: a small replacement for the licence library's exception, which cannot be had here.
 * It holds only what the program calls. See README ("Stand-ins").
 */
package com.reprisesoftware.rlm;

/**
 * Thrown when a licence handle or licence cannot be had.
 */
public class RlmException extends Exception {

    public RlmException(String message) {
        super(message);
    }
}
