// Stand-in for the WebRTC media engine (org.webrtc): base of audio and video sources; no native part to free.
package org.webrtc;

public class MediaSource {
    public void dispose() {
    }
}
