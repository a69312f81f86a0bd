package com.selbenex.pexkit;

/**
 * Outcome of a call to the conferencing node.
 */
public enum ServiceResponse {
    Ok,
    Unknown,
    /** Not logged in. */
    NotReady,
    PinRequired,
    GuestOnly,
    PinInvalid,
    ExtensionRequired,
    ConferenceInvalid
}
