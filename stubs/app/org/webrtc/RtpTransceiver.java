// Stand-in for the WebRTC media engine (org.webrtc): one m-line: the kind, the local track sent (or none) and the receiver.
package org.webrtc;

import java.util.List;
import java.util.UUID;

public class RtpTransceiver {
    final String kind;
    final MediaStreamTrack sendTrack;
    final List<String> streamIds;
    private final RtpReceiver receiver;

    RtpTransceiver(String kind, MediaStreamTrack sendTrack, List<String> streamIds) {
        this.kind = kind;
        this.sendTrack = sendTrack;
        this.streamIds = streamIds;
        String remoteId = UUID.randomUUID().toString();
        receiver = new RtpReceiver("video".equals(kind) ? new VideoTrack(remoteId) : new AudioTrack(remoteId));
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
