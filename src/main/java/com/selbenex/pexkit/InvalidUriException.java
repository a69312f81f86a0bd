package com.selbenex.pexkit;

/**
 * A conference or registration address that cannot be used.
 */
public class InvalidUriException extends Exception {
    public InvalidUriException(String message) {
        super(message);
    }
}
