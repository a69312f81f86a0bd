/*
 * Holds a named group of contacts and moves it to and from JSON. initWithData reads an object with
 * "name" and a "contacts" array, turns each array element into a GroupContactBean and skips those
 * that fail to parse. asJSON writes the same shape back out as a string. In between,
 * addContactWithName and removeContactAtPosition edit the list. initWithData, the copy constructor
 * and both edit methods reset contactCount to the list size after changing the list.
 */
package com.vellenia.vge.bean;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppMVCUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {

    private static final String TAG = "Group";

    private String name;
    /**
     * Starts empty, so a group whose JSON has no usable contacts still returns a list from
     * getContacts rather than null, unless setContacts is given null.
     */
    private ArrayList<GroupContactBean> contacts = new ArrayList<GroupContactBean>();
    private JSONObject data;
    /**
     * Mirrors contacts.size() and is 0 for a new group.
     */
    private int contactCount = 0;

    /**
     * Nothing is thrown. A missing or non-string "name" is logged and ends the parse before
     * contacts are read, which leaves the existing list in place. contactCount is still updated
     * from whatever list is in place.
     */
    public void initWithData(JSONObject data) {
        VLog.d(TAG, "initWithData");
        this.data = data;
        try {
            this.name = data.getString("name");
            // isNull is true both when the key is absent and when it holds JSON null, and either
            // case keeps the existing list.
            if (!data.isNull("contacts")) {
                String contact = data.getString("contacts");
                VLog.d(TAG, contact);
                if (!contact.equals("[]")) //This check isn't really needed
                {
                    // Replaces the whole list rather than appending, so contacts added before this
                    // call are discarded whenever the JSON carries a non-empty array.
                    this.contacts = this.convertJSONArrayToArrayList(data.getJSONArray("contacts"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        contactCount = contacts.size();
    }

    /**
     * Null input gives an empty list. Elements that are not JSON objects, or lack a name or phone
     * number, are skipped and the rest are kept in order.
     */
    private ArrayList<GroupContactBean> convertJSONArrayToArrayList(
            JSONArray contactsJSON) {
        ArrayList<GroupContactBean> list = new ArrayList<GroupContactBean>();
        if (contactsJSON != null) {
            for (int i = 0; i < contactsJSON.length(); i++) {
                GroupContactBean participant = new GroupContactBean();
                try {
                    // The add comes after initWithData, so a bean that threw part-way is dropped
                    // rather than kept half-filled. For example, three elements with the middle
                    // one lacking "phoneNumber" give a list of two.
                    participant.initWithData(contactsJSON.getJSONObject(i));
                    list.add(participant);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    private void getData() {
    }

    private void update() {
    }

    private void isDeleted() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<GroupContactBean> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<GroupContactBean> contacts) {
        this.contacts = contacts;
    }


    public Group() {

    }

    /**
     * Copy constructor
     */
    public Group(Group group) {
        // Shallow copy: the new list holds the same GroupContactBean objects. Removing from the
        // copy leaves the source list alone, but editing a contact shows in both. The data field
        // is not copied.
        name = group.getName();
        contacts = new ArrayList<GroupContactBean>(group.getContacts());
        contactCount = contacts.size();
    }

    /**
     * A contact is a duplicate only when both name and number match an existing one. For example,
     * with ("Ann","555") stored, ("Ann","556") is added but ("Ann","555") is not. label and
     * recordId play no part in the check. A refusal, whether for a duplicate or for reaching
     * AppMVCUtils.MAX_GROUP_SIZE, is only logged; nothing is returned or thrown.
     */
    public void addContactWithName(String name, String number, String label, String recordId) {
        VLog.d(TAG, "addContactWithName: " + name + " Phone Number: " + number);
        if (contacts.size() < AppMVCUtils.MAX_GROUP_SIZE) {
            boolean unique = true;
            for (GroupContactBean contact : contacts) {
                if (contact.getName().equals(name)) {
                    if (contact.getPhoneNumber().equals(number)) {
                        unique = false;
                    }

                }
            }
            if (unique) {
                VLog.d(TAG, "Adding contact with name: OK");
                GroupContactBean contact = new GroupContactBean(name, number, label, recordId);
                contacts.add(contact);
                contactCount = contacts.size();
            } else {
                VLog.d(TAG, "Adding contact with name: FAIL!");
            }

        } else {
            VLog.i(TAG, "Not adding contact to group, at size limit");
        }
    }

    /**
     * Returns the same live list, not a copy. A position outside 0 to size-1 makes
     * ArrayList.remove throw IndexOutOfBoundsException before contactCount is touched.
     */
    public ArrayList<GroupContactBean> removeContactAtPosition(int position) {
        contacts.remove(position);
        contactCount = contacts.size();
        return contacts;
    }

    /**
     * Produces {"name":...,"contacts":[...]} as a string. Each put has its own try, so a failure
     * on one key still leaves the other in the output. recordId is not written. org.json drops a
     * key put with a null value, so a group with no name yields only "contacts".
     */
    public String asJSON() {
        VLog.d(TAG, "The groups asJSON. Name: " + name + " participants size: " + contacts.size());
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            VLog.d(TAG, "Contacts size: " + contacts.size());
            json.put("contacts", convertContactsArrayToJSON(contacts));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VLog.d(TAG, json.toString());
        return json.toString();
    }

    private JSONArray convertContactsArrayToJSON(ArrayList<GroupContactBean> list) {
        JSONArray result = new JSONArray();
        for (GroupContactBean contact : list) {
            try {
                JSONObject person = new JSONObject();

                person.put("name", contact.getName());

                // Prefers the primary number and falls back to phoneNumber when it is null or
                // empty. Contacts loaded by GroupContactBean.initWithData have no primary number
                // unless setPrimaryPhoneNumber is called later. For example, a primary of null and
                // a phoneNumber of "555" writes "555".
                String primaryPhoneNumber = contact.getPrimaryPhoneNumber();
                if (primaryPhoneNumber == null || primaryPhoneNumber.equals("")) {
                    primaryPhoneNumber = contact.getPhoneNumber();
                }


                person.put("phoneNumber", primaryPhoneNumber);
                person.put("label", contact.getLabel());
                result.put(person);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
