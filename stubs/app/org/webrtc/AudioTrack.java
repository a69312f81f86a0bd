// Stand-in for the WebRTC media engine (org.webrtc): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super("audio", id);
    }
}
