/*
 * Reads the audio user's name, email and phone number out of a JS object once, when it is built;
 * there are no setters.
 */
package com.vellenia.vge.bean;

import com.lanvenix.js.JSObject;

/**
 * The audio user's profile from JS getUserProfileData: keys "name", "email" and "phoneNumber".
 */
public class UserProfileBean {

    private String name;
    private String email;
    private String phoneNumber;

    public UserProfileBean() {
    }

    public UserProfileBean(JSObject object) {
        this();
        // A null object leaves all three fields null.
        if (object != null) {
            name = object.getString("name");
            email = object.getString("email");
            phoneNumber = object.getString("phoneNumber");
        }
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
