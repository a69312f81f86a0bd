/*
 * Holds one participant's state for display: identity, contact details, status and per-row flags
 * such as muted, talking, private, waiting, new and controls open. Each flag is read and written
 * directly through its getter and setter; only the id and type are interpreted.
 */
package com.vellenia.vge.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One conference participant or invitee. type is "0" for the leader (chair), "1" for a guest and
 * "3" for a row without controls; status is "Active", "New" or "Removed".
 */
public class ParticipantBean {

    private String id;
    /**
     * Name, phone and type start empty rather than null, so a new bean is neither a leader nor a
     * guest.
     */
    private String name = "";
    private String phoneNumber = "";
    private String type = "";
    /**
     * There is no setter, so as far as this class goes every bean reports "Active".
     */
    private String status = "Active";
    /**
     * Unlike the strings above, null until set.
     */
    private String primaryEmail;
    /**
     * getEmails hands out this list itself, so callers add to it directly.
     */
    private List<String> emails = new ArrayList<String>();
    private boolean muted;
    private boolean talking;
    private boolean pri;
    private boolean waitingCall;
    private boolean participantAsNew;
    private boolean hasControlsOpen;

    public void setId(String id) {
        this.id = id;
    }

    public String getIdStr() {
        return id;
    }

    /**
     * The numeric form of the id (audio participants), 0 when the id is not a number.
     */
    public int getId() {
        // Integer.parseInt throws NumberFormatException for null, "" and non-digits alike, so all
        // of them give 0: "42" gives 42, "abc" gives 0. A real id of "0" can't be told apart from
        // a bad one.
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Only exactly "0" counts as the leader; the empty default does not.
     */
    public boolean isLeader() {
        return "0".equals(type);
    }

    public String getStatus() {
        return status;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    /**
     * Reads pri, which setPri writes.
     */
    public boolean isPrivate() {
        return pri;
    }

    public void setPri(boolean pri) {
        this.pri = pri;
    }

    public boolean isWaiting() {
        return waitingCall;
    }

    public void setWaitingCall(boolean waitingCall) {
        this.waitingCall = waitingCall;
    }

    public boolean isParticipantAsNew() {
        return participantAsNew;
    }

    public void setParticipantAsNew(boolean participantAsNew) {
        this.participantAsNew = participantAsNew;
    }

    public boolean isHasControlsOpen() {
        return hasControlsOpen;
    }

    public void setHasControlsOpen(boolean hasControlsOpen) {
        this.hasControlsOpen = hasControlsOpen;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    public List<String> getEmails() {
        return emails;
    }
}
