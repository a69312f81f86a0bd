// Stand-in for the WebRTC media engine (org.webrtc): an audio source (no microphone is opened).
package org.webrtc;

public class AudioSource extends MediaSource {
}
