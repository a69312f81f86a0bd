// Stand-in for the WebRTC media engine (org.webrtc): the camera list; the host has no camera, so none is listed and every name is unknown.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        throw unknown(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        throw unknown(deviceName);
    }

    private static IllegalArgumentException unknown(String deviceName) {
        return new IllegalArgumentException("No such camera: " + deviceName);
    }
}
