// Stand-in for the WebRTC media engine (org.webrtc): video decoder factory (a type only: there is no media).
package org.webrtc;

public interface VideoDecoderFactory {
}
