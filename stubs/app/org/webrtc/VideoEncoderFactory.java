// Stand-in for the WebRTC media engine (org.webrtc): video encoder factory (a type only: there is no media).
package org.webrtc;

public interface VideoEncoderFactory {
}
