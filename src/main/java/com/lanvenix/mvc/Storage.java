/*
 * Keeps string and boolean settings in a SharedPreferences file whose keys and values are stored
 * Base64-encoded. Keys go through encryptKey, which strips the whitespace that Base64.DEFAULT
 * inserts, so a given plain key always maps to the same stored key. Values keep that whitespace
 * and decode back unchanged. Booleans are stored as the strings "true" and "false". On
 * construction, an empty MySecPrefFile is filled from the plain MyPrefsFile, which is then
 * cleared.
 */
package com.lanvenix.mvc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

public class Storage {

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String SECURED_PREFS_NAME = "MySecPrefFile";
    /**
     * Handle to MySecPrefFile, opened in the constructor; each accessor reaches it through
     * getPref().
     */
    SharedPreferences securedPreferences;

    public static String encrypt(String str) {

        byte[] temp = str.getBytes();
        return Base64.encodeToString(temp, Base64.DEFAULT);
    }

    public static String encryptKey(String str) {
        // Example: "a" encodes to "YQ==" plus the trailing newline that Base64.DEFAULT adds, and
        // the replace leaves "YQ==" as the stored key.
        return encrypt(str).replaceAll("\\s+", "");
    }

    public static String decrypt(String str) {
        byte[] temp = Base64.decode(str, Base64.DEFAULT);
        return new String(temp);
    }


    public Storage(Context context) {
        securedPreferences = context.getSharedPreferences(SECURED_PREFS_NAME, 0);

        // Migration runs only while the encoded file is empty, so if both files are empty it runs
        // again at the next construction. Values are converted with toString, so a stored boolean
        // true becomes "true", which getBoolean reads back.
        if (securedPreferences.getAll().size() == 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
            Map<String, ?> map = preferences.getAll();
            SharedPreferences.Editor editor = getPref().edit();

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                editor.putString(encryptKey(key), encrypt(value));
            }
            // The encoded copy is committed before the plain file is cleared.
            editor.commit();
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.clear();
            prefsEditor.commit();

        }
    }

    public SharedPreferences getPref() {
        return securedPreferences;
    }

    public String getString(String key) {
        String result = getPref().getString(encryptKey(key), "");
        return result != null ? decrypt(result) : null;
    }
    public void setString(String key, String value) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(encryptKey(key), encrypt(value));
        // apply writes in the background, unlike the commit calls used during migration.
        editor.apply();
    }
    /**
     * Returns true only for a stored "true"; a missing key, any other string, or an exception
     * while reading gives false.
     */
    public boolean getBoolean(String key) {
        String encryptedKey=  encryptKey(key);
        if(getPref().contains(encryptedKey)) {
            try {
                String str = getString(key);
                if (str == null)
                    return false;
                try {
                    if (str.equals("false"))
                        return false;
                } catch (Exception e) {
                }
                return str.equals("true");
            } catch (Exception e) {
                return false;
            }
        }else
            return false;
    }
    public void setBoolean(String key, boolean value) {
        if(value==true){
            setString(key, "true");
        }
        else{
            setString(key, "false");
        }
    }
    public void removeProperty(String key) {
        SharedPreferences.Editor editor = getPref().edit();

        editor.remove(encryptKey(key));

        editor.apply();

    }
    public boolean hasProperty(String key) {
        return getPref().contains(encryptKey(key));
    }
}
