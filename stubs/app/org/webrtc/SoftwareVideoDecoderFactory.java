// Stand-in for the WebRTC media engine (org.webrtc): software video decoders (none: there is no media).
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
