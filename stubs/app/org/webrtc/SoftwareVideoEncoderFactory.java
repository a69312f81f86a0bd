// Stand-in for the WebRTC media engine (org.webrtc): software video encoders (none: there is no media).
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
