// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: a granted token and its account.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
