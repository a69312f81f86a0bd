// Stand-in for the WebRTC media engine (org.webrtc): a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
