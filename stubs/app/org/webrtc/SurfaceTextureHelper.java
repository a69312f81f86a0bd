// Stand-in for the WebRTC media engine (org.webrtc): the capture texture helper (no GL texture: there is no camera).
package org.webrtc;

public class SurfaceTextureHelper {

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
