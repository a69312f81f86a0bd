// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: an account's identifier.
package com.microsoft.identity.client;

public interface IAccountIdentifier {
    String getIdentifier();
}
