// Stand-in for the WebRTC media engine (org.webrtc): a media track: an id, a kind and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    final String kind;
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
