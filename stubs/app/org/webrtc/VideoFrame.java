// Stand-in for the WebRTC media engine (org.webrtc): a video frame; the stand-in has no media, so it is a type only.
package org.webrtc;

public class VideoFrame {
}
