// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: an error from the service.
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String message) {
        super(message);
    }
}
