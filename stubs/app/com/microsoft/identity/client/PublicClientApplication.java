// Stand-in for MSAL (com.microsoft.identity.client), the Microsoft sign-in service: one local account kept in the app's SharedPreferences, a new token per request, callbacks on the main looper; no network.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Unlike MSAL, no sign-in page, authority or scope is ever involved: the account id is made on the
 * device, and a silent or remove call succeeds just when its account id equals the stored one.
 */
public class PublicClientApplication {

    public interface AccountsLoadedCallback {
        void onAccountsLoaded(List<IAccount> accounts);
    }

    public interface AccountsRemovedCallback {
        void onAccountsRemoved(Boolean isRemoved);
    }

    private static final String PREFS_NAME = "com.microsoft.identity.client.account";
    private static final String KEY_HOME_ACCOUNT_ID = "homeAccountId";

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The configuration (client id, redirect) only matters to the real service, so it is not read. */
    public PublicClientApplication(Context context, int configFileResourceId) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void getAccounts(AccountsLoadedCallback callback) {
        IAccount account = cachedAccount();
        mainHandler.post(() -> callback.onAccountsLoaded(
                account == null ? Collections.<IAccount>emptyList() : Collections.singletonList(account)));
    }

    /** Interactive sign-in: signs the local account in (made on first use) and grants a token. */
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        // MSAL shows an interactive sign-in that can end in onCancel or onError; this call ignores
        // the activity and scopes and only ever reports success.
        if (cachedAccount() == null) {
            // MSAL home account ids read "<object id>.<tenant id>".
            prefs.edit().putString(KEY_HOME_ACCOUNT_ID, UUID.randomUUID() + "." + UUID.randomUUID()).apply();
        }
        IAccount account = cachedAccount();
        mainHandler.post(() -> callback.onSuccess(new Result(account)));
    }

    public void acquireTokenSilentAsync(String[] scopes, IAccount account, AuthenticationCallback callback) {
        boolean signedIn = isCached(account);
        mainHandler.post(() -> {
            if (signedIn) {
                callback.onSuccess(new Result(account));
            } else {
                callback.onError(new MsalUiRequiredException("No signed-in account matches; sign in interactively."));
            }
        });
    }

    public void removeAccount(IAccount account, AccountsRemovedCallback callback) {
        boolean removed = isCached(account);
        if (removed) {
            prefs.edit().remove(KEY_HOME_ACCOUNT_ID).apply();
        }
        mainHandler.post(() -> callback.onAccountsRemoved(removed));
    }

    private IAccount cachedAccount() {
        String homeAccountId = prefs.getString(KEY_HOME_ACCOUNT_ID, null);
        return homeAccountId == null ? null : new LocalAccount(homeAccountId);
    }

    private boolean isCached(IAccount account) {
        return account != null
                && account.getHomeAccountIdentifier().getIdentifier().equals(prefs.getString(KEY_HOME_ACCOUNT_ID, null));
    }

    private static final class LocalAccount implements IAccount, IAccountIdentifier {
        private final String homeAccountId;

        LocalAccount(String homeAccountId) {
            this.homeAccountId = homeAccountId;
        }

        @Override
        public IAccountIdentifier getHomeAccountIdentifier() {
            return this;
        }

        @Override
        public String getIdentifier() {
            return homeAccountId;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final IAccount account;
        /**
         * A random UUID, not a token issued by the service, so it carries no claims or expiry;
         * each result gets a new one.
         */
        private final String accessToken = UUID.randomUUID().toString();

        Result(IAccount account) {
            this.account = account;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public IAccount getAccount() {
            return account;
        }
    }
}
