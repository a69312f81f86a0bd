// Stand-in for the WebRTC media engine (org.webrtc): a data channel; the stand-in opens none, so it is a type only.
package org.webrtc;

public class DataChannel {
}
