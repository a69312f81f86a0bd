/*
 * Gives every conference event an empty default, so a subclass overrides only the events it
 * handles and any other event does nothing. No method returns a value, so these calls cannot
 * answer or veto an event.
 */
package com.selbenex.pexkit;

import java.util.UUID;

public class ConferenceDelegate {
    public void conferenceUpdate(boolean lockState, boolean muteState) {}
    public void participantChanged(Participant p) {}
    public void participantAdded(Participant p) {}
    public void participantRemoved(Participant p) {}
    public void messageReceived(String senderUuid, String senderName, String payload) {}

    public void presentationStart(String presenterName) {}
    public void presentationStop() {}
    public void presentationFrame(String thumbnailUrl) {}
    public void callDisconnected(UUID callUUID, String reason) {}

    public void connectionReset() {}
    public void stageUpdate(Participant[] participants) {}
    public void participantSyncEnd(Participant[] participants) {}
}
