/*
 * Holds one group contact: a name, a phone number with an optional label and record id, and a
 * primary number that Group.asJSON prefers when writing JSON. It is filled either from a JSON
 * object by initWithData or by the four-argument constructor.
 */
package com.vellenia.vge.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupContactBean {

    private String name;
    private String phoneNumber;

    /**
     * Set only by the four-argument constructor and its setter, so beans built from JSON leave it
     * null.
     */
    private String primaryPhoneNumber;
    private String label;
    /**
     * Neither list is filled by this class. Both start empty, not null, and change only through
     * their setters.
     */
    private List<String> phoneNumbers = new ArrayList<String>();
    private List<String> phoneNumbersLabels = new ArrayList<String>();

    private String recordId;

    public List<String> getPhoneNumbersLabels() {
        return phoneNumbersLabels;
    }

    public void setPhoneNumbersLabels(List<String> labels) {
        this.phoneNumbersLabels = labels;
    }

    /**
     * "name" and "phoneNumber" are required: if one is missing, the JSONException is passed on to
     * the caller. primaryPhoneNumber is never set here.
     */
    public void initWithData(JSONObject data) throws JSONException {
        // label and recordId are optional and stay null when absent. The rethrow lets Group skip
        // this element, and fields already assigned before the failure stay on the discarded bean.
        try {
            this.name = data.getString("name");
            this.phoneNumber = data.getString("phoneNumber");
            if (data.has("label")) {
                this.label = data.getString("label");
            }
            if (data.has("recordId")) {
                this.recordId = data.getString("recordId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public GroupContactBean() {

    }

    /**
     * Uses the same number for phoneNumber and primaryPhoneNumber, so Group.asJSON writes this
     * number whichever field it reads.
     */
    public GroupContactBean(String name, String number, String label, String recordId) {
        this.name = name;
        this.phoneNumber = number;
        this.primaryPhoneNumber = number;
        this.label = label;
        this.recordId = recordId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }


}
