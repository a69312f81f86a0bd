// Stand-in for the WebRTC media engine (org.webrtc): a video source (no frames: there is no camera).
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
