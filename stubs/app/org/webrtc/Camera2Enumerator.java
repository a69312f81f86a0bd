// Stand-in for the WebRTC media engine (org.webrtc): the camera2 list; with no camera it has no camera2 support and lists nothing.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
