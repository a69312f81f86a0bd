// Stand-in for the WebRTC media engine (org.webrtc): the audio device module (a type only: no audio device is opened).
package org.webrtc.audio;

public interface AudioDeviceModule {
}
