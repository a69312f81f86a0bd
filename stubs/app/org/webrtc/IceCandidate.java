// Stand-in for the WebRTC media engine (org.webrtc): an ICE candidate; the stand-in gathers none, so it is a type only.
package org.webrtc;

public class IceCandidate {
}
