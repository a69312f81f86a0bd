/*
 * A serializable pair of a display name and a contact detail; toString joins them with a space and
 * prints "null" for any field that is unset.
 */
package com.vellenia.vge.bean;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class CustomContactBean implements Serializable {
    public String displayName;
    public String contactDetail;



    @NonNull
    @Override
    public String toString() {
        return displayName + " " + contactDetail;
    }



}
