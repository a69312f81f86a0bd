// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: base of its errors.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
