// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: a token needs an interactive sign-in.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String message) {
        super(message);
    }
}
