// Stand-in for the WebRTC media engine (org.webrtc): a peer connection that only negotiates SDP (offer out, answer in); no ICE, transport or media.
package org.webrtc;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the library, only the offering side is modelled: createOffer, then setLocalDescription
 * with that offer, then setRemoteDescription with the answer. Every observer callback runs
 * synchronously on the calling thread while this connection's lock is held, not on a separate
 * signaling thread.
 */
public class PeerConnection {

    public static class IceServer {
    }

    public enum BundlePolicy { MAXCOMPAT }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum IceConnectionState {}

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        /** Null or true: DTLS-SRTP (fingerprint); false: SDES keys in the offer. */
        public Boolean enableDtlsSrtp;
        public BundlePolicy bundlePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = random(3);
    private final String icePwd = random(18);
    private final String profile;
    private final String keyLines;
    private int sessionVersion;
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription localDescription;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
        if (Boolean.FALSE.equals(config.enableDtlsSrtp)) {
            profile = "RTP/SAVPF";
            keyLines = "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + random(30) + "\r\n";
        } else {
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : bytes(32)) {
                fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            profile = "UDP/TLS/RTP/SAVPF";
            keyLines = "a=fingerprint:sha-256 " + fingerprint + "\r\na=setup:actpass\r\n";
        }
    }

    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        transceivers.add(new RtpTransceiver(track.kind, track, streamIds));
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /** Offers one m-line per transceiver; OfferToReceiveAudio/Video "true" adds a receive-only one where the kind is missing. */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            String kind = pair.getKey().replace("OfferToReceive", "").toLowerCase(Locale.ROOT);
            if ("true".equals(pair.getValue()) && (kind.equals("audio") || kind.equals("video")) && !hasKind(kind)) {
                transceivers.add(new RtpTransceiver(kind, null, new ArrayList<>()));
            }
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int mid = 0; mid < transceivers.size(); mid++) {
            sdp.append(' ').append(mid);
        }
        sdp.append("\r\na=msid-semantic: WMS\r\n");
        for (int mid = 0; mid < transceivers.size(); mid++) {
            RtpTransceiver transceiver = transceivers.get(mid);
            boolean audio = transceiver.kind.equals("audio");
            sdp.append("m=").append(transceiver.kind).append(" 9 ").append(profile).append(audio ? " 111" : " 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
                    .append("\r\na=ice-pwd:").append(icePwd).append("\r\n").append(keyLines)
                    .append("a=mid:").append(mid).append("\r\na=").append(transceiver.sendTrack == null ? "recvonly" : "sendrecv").append("\r\n");
            if (transceiver.sendTrack != null) {
                for (String streamId : transceiver.streamIds) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(transceiver.sendTrack.id).append("\r\n");
                }
            }
            sdp.append("a=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Applies a local offer; with no transport there are no candidates to gather, so gathering completes at once. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The library also accepts a local answer after a remote offer; here only an offer in
        // STABLE is accepted, so this side can never answer.
        if (sdp.type != SessionDescription.Type.OFFER || state != SignalingState.STABLE) {
            sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: Called in wrong state: " + state);
            return;
        }
        localDescription = sdp;
        changeState(SignalingState.HAVE_LOCAL_OFFER);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Applies the answer to the local offer; each stream it names (a=msid) is announced with the remote video tracks of its m-lines. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type != SessionDescription.Type.ANSWER || state != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: Called in wrong state: " + state);
            return;
        }
        // The library parses the whole answer; this checks only the version prefix, so a malformed
        // body past that line is accepted and its a=msid lines are still used.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Failed to set remote answer sdp: Failed to parse SessionDescription.");
            return;
        }
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        int mid = -1;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                mid++;
            } else if (line.startsWith("a=msid:") && mid >= 0 && mid < transceivers.size()) {
                String streamId = line.substring("a=msid:".length()).split(" ")[0];
                MediaStream stream = streams.get(streamId);
                if (stream == null) {
                    streams.put(streamId, stream = new MediaStream(streamId));
                }
                MediaStreamTrack track = transceivers.get(mid).getReceiver().track();
                // Unlike the library, which adds audio tracks too, only video tracks join the
                // announced stream. They are the local transceivers' receiver tracks, matched by
                // m-line position, not tracks created from the answer.
                if (track instanceof VideoTrack) {
                    stream.videoTracks.add((VideoTrack) track);
                }
            }
        }
        changeState(SignalingState.STABLE);
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized void dispose() {
        state = SignalingState.CLOSED;
        transceivers.clear();
        localDescription = null;
    }

    private void changeState(SignalingState newState) {
        state = newState;
        observer.onSignalingChange(newState);
    }

    private boolean hasKind(String kind) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String random(int byteCount) {
        return Base64.encodeToString(bytes(byteCount), Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
