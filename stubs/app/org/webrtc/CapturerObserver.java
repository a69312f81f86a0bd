// Stand-in for the WebRTC media engine (org.webrtc): receiver of captured frames (a type only: there is no camera).
package org.webrtc;

public interface CapturerObserver {
}
