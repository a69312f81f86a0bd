// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: a signed-in account.
package com.microsoft.identity.client;

public interface IAccount {
    IAccountIdentifier getHomeAccountIdentifier();
}
