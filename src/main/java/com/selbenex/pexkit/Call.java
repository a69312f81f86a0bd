/*
 * Sets up and drives one WebRTC peer connection for a call. The constructor queues
 * createPeerConnection, which builds the factory, adds an audio track and, unless the call is
 * audio-only, a camera track, then asks for an offer. The offer comes back through onCreateSuccess
 * to setLocalDescription. When ICE gathering completes, the local SDP, with its transport profile
 * rewritten, goes to localSdpCompletion at most once. Remote SDP enters through setRemoteSdp, and
 * its outcome goes to remoteSdpCompletion. State changes run as tasks on one single-thread
 * executor in the order they are submitted, and destroy queues teardown behind pending work.
 */
package com.selbenex.pexkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

class Call implements PeerConnection.Observer, SdpObserver {

    public static final String TAG = "Pexkit.Call";

    /**
     * Static, so one thread serves every Call instance. Tasks from different calls also run one at
     * a time, and a task that blocks delays all of them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    private PexKit context;
    /**
     * Set at construction from the context's video capability. createPeerConnection reads it later
     * on the executor, both to skip setupVideo and to turn off OfferToReceiveVideo.
     */
    public boolean isAudioOnly;

    private ArrayList<PeerConnection.IceServer> iceServers;
    private PeerConnectionFactory factory = null;
    private PeerConnection connection = null;
    private MediaConstraints pcConstraints = null;
    private MediaConstraints sdpConstraints = null;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private AudioTrack audioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    private CameraFacing currentFacing;

    private ProxyVideoSink localVideoSink = new ProxyVideoSink();
    private ProxyVideoSink remoteVideoRenderer = new ProxyVideoSink();
    private final List<VideoSink> remoteSinks = new ArrayList<>();

    private int videoWidth = HD_VIDEO_WIDTH;
    private int videoHeight = HD_VIDEO_HEIGHT;
    private int videoFps = 30;

    /**
     * Non-null from construction until the local SDP is delivered at ICE gathering completion.
     * While it is set, onCreateSuccess keeps applying offers and onSetSuccess counts every success
     * as local.
     */
    public ISdpResponse localSdpCompletion = null;
    /**
     * Replaced by each setRemoteSdp task and cleared only after a successful set. It is answered
     * with true once, or with false on each failure before that.
     */
    public ISdpResponse remoteSdpCompletion = null;

    private UUID uuid = null;

    Call(PexKit context,
         CameraFacing currentFacing,
         ArrayList<PeerConnection.IceServer> iceServers,
         ISdpResponse localSdpCompletion) {
        PLog.i("pexkit.Call", "initializing");
        PLog.d("SlowStartDebug", "Initializing Call ");

        this.currentFacing = currentFacing;
        this.localSdpCompletion = localSdpCompletion;
        this.iceServers = iceServers;
        this.context = context;
        this.isAudioOnly = !context.canDoVideo();

        remoteSinks.add(remoteVideoRenderer);
        localVideoSink.setTarget(this.context.getLocalVideoView());
        remoteVideoRenderer.setTarget(this.context.getRemoteVideoView());

        PLog.d("SlowStartDebug", "Create peer connection");
        // The constructor returns before the connection exists. A later queued call such as
        // setRemoteSdp or setAudioMute runs behind this task, so it finds the connection and
        // tracks already built.
        executor.execute(this::createPeerConnection);
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() { return this.uuid; }

    /**
     * Sinks are detached first, on the caller's thread, so frames arriving during teardown are
     * dropped rather than drawn. The rest is queued on the executor, after createPeerConnection and
     * any work queued before; tasks queued later find the connection gone. The factory is disposed
     * last because it created the connection, sources and tracks.
     */
    public void destroy () {
        PLog.i("pexkit.Call", "cleaning up");
        if (remoteVideoRenderer != null) {
            remoteVideoRenderer.setTarget(null);
        }
        if (localVideoSink != null) {
            localVideoSink.setTarget(null);
        }

        executor.execute(() -> {
            if (connection != null) {
                connection.dispose();
                connection = null;
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (videoCapturer != null) {
                // If stopCapture is interrupted, the exception leaves the task unchecked, and
                // nothing after this point in the task is disposed.
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            // Disposed only after capture has stopped, because setupVideo initialized the capturer
            // with this helper.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }

            if (factory != null) {
                factory.dispose();
                factory = null;
            }

                audioTrack = null;
                localVideoTrack = null;
                remoteVideoTrack = null;

            factory = null;
        });
    }

    /**
     * Runs once, on the executor. The order is required: the factory comes before the connection,
     * the connection before tracks can be added, and the tracks before createOffer so the offer
     * describes them.
     */
    private void createPeerConnection() {

        PLog.d("SlowStartDebug", "Initializing PeerConnectionFactory");
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.context.getContext())
                .setFieldTrials("")
                .setEnableInternalTracer(true)
                .createInitializationOptions());

        final AudioDeviceModule adm = createJavaAudioDevice();
        final VideoEncoderFactory encoderFactory;
        final VideoDecoderFactory decoderFactory;

        encoderFactory = new SoftwareVideoEncoderFactory();
        decoderFactory = new SoftwareVideoDecoderFactory();
        PLog.d("SlowStartDebug", "creating PeerConnectionFactory");
        factory = PeerConnectionFactory.builder()
                .setOptions(null)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

            // Audio reception is always offered, while video reception follows isAudioOnly. These
            // constraints are used only for createOffer.
            sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            sdpConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", (this.isAudioOnly ? "false" : "true")));
            // DTLS-SRTP is on, and MAXCOMPAT gathers ICE candidates for each media type separately
            // instead of bundling them onto one transport.
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.enableDtlsSrtp = true;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;

            // This object is the observer, so signaling, ICE and stream events come back to the
            // methods below. Those that touch state queue their work on the executor.
            connection = factory.createPeerConnection(rtcConfig, this);
        List<String> mediaStreamLabels = Collections.singletonList("SELBENEX");

        PLog.d("SlowStartDebug", "Setting up Audio");
        setupAudio(mediaStreamLabels);

        if (isAudioOnly == false) {
            PLog.d("SlowStartDebug", "Setting up video");
            setupVideo(mediaStreamLabels);
        }

        PLog.d("SlowStartDebug", "Creating offer");
        connection.createOffer(this, sdpConstraints);
    }


    /**
     * Each error callback only logs, so an audio device failure neither ends the call nor is
     * reported further by this class.
     */
    AudioDeviceModule createJavaAudioDevice() {

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        // Set audio track error callbacks.
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                PLog.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
            }
        };
        // Create an AudioDeviceModule
        return JavaAudioDeviceModule.builder(context.getContext())
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * Walks device names in enumerator order and returns the first capturer that can be created
     * for a matching camera. FRONT takes front-facing cameras and BACK takes any other. For names
     * [cam0 back, cam1 front] with FRONT, cam0 is skipped and cam1 is returned. Returns null when
     * nothing matches, when every matching createCapturer gives null, or when facing is null.
     */
    @Nullable
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, CameraFacing facing) {
        final String[] deviceNames = enumerator.getDeviceNames();

        if (facing == CameraFacing.FRONT) {
            PLog.d(TAG, "Looking for front facing cameras.");
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    PLog.d(TAG, "Creating front facing camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else if (facing == CameraFacing.BACK) {
            PLog.d(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    PLog.d(TAG, "Creating other camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Queued, so a call made after construction runs after setupVideo has assigned the capturer.
     * The cast holds because setupVideo only stores capturers from a camera enumerator. No
     * completion handler is passed, and currentFacing is not updated.
     */
    protected void switchCamera() {
        executor.execute(() -> {
            if (this.videoCapturer != null) {
                ((CameraVideoCapturer) this.videoCapturer).switchCamera(null);
            }
        });
    }

    /**
     * Records the requested facing, then picks the Camera2 enumerator when the device supports it
     * and Camera1 otherwise. The true argument makes Camera1 capture to a texture.
     */
    private VideoCapturer getVideoCapturer(CameraFacing cameraFacing) {
        this.currentFacing = cameraFacing;
        if (Camera2Enumerator.isSupported(this.context.getContext())) {
            PLog.d("SlowStartDebug", "Creating Camera 2 capturer");
            return createCameraCapturer(new Camera2Enumerator(this.context.getContext()), cameraFacing);
        } else {
            PLog.d("SlowStartDebug", "Creating Camera 1 capturer");
            return createCameraCapturer(new Camera1Enumerator(true), cameraFacing);
        }
    }

    /**
     * If no camera matches, it returns without a video track, though the offer still asks to
     * receive video. Otherwise the order is fixed: the source supplies the capturer observer,
     * initialize precedes startCapture, and the track is added before the offer is created.
     */
    private void setupVideo(List<String> mediaStreamLabels) {
        PLog.d("SlowStartDebug", "Creating Video capturer");
        this.videoCapturer = this.getVideoCapturer(this.currentFacing);
        if (this.videoCapturer == null) {
            PLog.i("pexkit.Call", "No video capturer found");
            return;
        }
        PLog.i("pexkit.Call", "Using capturer: " + this.videoCapturer.toString());
        PLog.d("SlowStartDebug", "Creating Video Source");
        this.videoSource = factory.createVideoSource(this.videoCapturer.isScreencast());
        PLog.d("SlowStartDebug", "Creating SurfaceTextureHelper");
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", context.getEglBase().getEglBaseContext());
        PLog.d("SlowStartDebug", "Initializing and starting capture");
        this.videoCapturer.initialize(surfaceTextureHelper, context.getContext(), videoSource.getCapturerObserver());
        videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
        PLog.d("SlowStartDebug", "Creating Video Track");
        localVideoTrack = factory.createVideoTrack("PEXIPv0", this.videoSource);
        localVideoTrack.setEnabled(true);
        localVideoTrack.addSink(localVideoSink);
        PLog.d("SlowStartDebug", "Adding Video track");
        connection.addTrack(localVideoTrack, mediaStreamLabels);
    }

    /**
     * Returns the first transceiver whose receiver carries a video track, or null when none does.
     * It reads the connection directly, so it must not run after destroy's task has cleared it.
     */
    @Nullable
    private VideoTrack getRemoteVideoTrack() {
        // loops through the set of transceivers to find the remote video track
        for (RtpTransceiver transceiver : connection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    private void setupAudio(List<String> mediaStreamLabels) {
        this.audioSource = this.factory.createAudioSource(new MediaConstraints());
        this.audioTrack = this.factory.createAudioTrack("PEXIPa0", audioSource);
        connection.addTrack(audioTrack, mediaStreamLabels);
    }

    /**
     * The completion is stored before the description is applied, so onSetSuccess or onSetFailure
     * can answer it. If destroy has already cleared the connection, the description is dropped and
     * the completion is never answered. A success that arrives while localSdpCompletion is still
     * set is logged as local, and the remote completion is not answered.
     */
    public void setRemoteSdp (final SessionDescription sessionDescription, ISdpResponse remoteSdpCompletion) {
        executor.execute(() -> {
            PLog.i("pexkit.Call", "remote SDP set to " + sessionDescription.description);
            this.remoteSdpCompletion = remoteSdpCompletion;
            if (connection != null) {
                connection.setRemoteDescription(this, sessionDescription);
            }
        });
    }

    /**
     * Reads on the caller's thread, not the executor. Muted means the track is disabled, and
     * before setupAudio has run this reports false.
     */
    public Boolean getAudioMute() {
        return this.audioTrack != null && !this.audioTrack.enabled();
    }

    /**
     * Queued behind setup, so a mute requested right after construction applies once the track
     * exists. The Boolean is unboxed inside the task, so a null value throws there.
     */
    public void setAudioMute(Boolean value) {
        executor.execute(() -> {
            if (this.audioTrack != null) {
                this.audioTrack.setEnabled(!value);
            }
        });
    }

    public Boolean getVideoMute() {
        return this.localVideoTrack != null && !this.localVideoTrack.enabled();
    }

    public void setVideoMute(Boolean value) {
        executor.execute(() -> {
            if (this.localVideoTrack != null) {
                this.localVideoTrack.setEnabled(!value);
            }
        });
    }

    // SdpObserver impl
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        executor.execute(() -> {
            if (this.localSdpCompletion != null && connection != null) {
                PLog.e("pexkit.Call", "generated SDP: " + sessionDescription.description);
                connection.setLocalDescription(this, sessionDescription);
            }
        });
    }

    @Override
    public void onCreateFailure(String s) {
        PLog.e("pexkit.Call", "failed to generate SDP: " + s);
    }

    @Override
    public void onSetSuccess() {
        executor.execute(() -> {
            if (this.localSdpCompletion != null) {
                PLog.e("pexkit.Call", "successfully set local SDP");
            }
            else if (this.remoteSdpCompletion != null) {
                PLog.e("pexkit.Call", "successfully set remote SDP");
                this.remoteSdpCompletion.remoteSdpSetResponse(true);
                this.remoteSdpCompletion = null;
            }
        });
    }

    @Override
    public void onSetFailure(String s) {
        // Any failure, local or remote, is passed to a pending remote completion as false. That
        // completion is not cleared, so a later success can still answer it with true.
        executor.execute(() -> {
            PLog.e("pexkit.Call", "failed to set SDP: " + s);
            if (this.remoteSdpCompletion != null) {
                this.remoteSdpCompletion.remoteSdpSetResponse(false);
            }
        });
    }

    // PeerConnection.Observer impl
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        PLog.e("pexkit.Call", "SignalingState: " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        PLog.e("pexkit.Call", "IceConnection changed to " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        PLog.e("pexkit.Call", "IceConnectionReceiving changed to " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        executor.execute(() -> {
            PLog.e("pexkit.Call", "IceGatheringState: " + iceGatheringState);
            // Waiting for COMPLETE means the SDP carries every candidate gathered by then. Each
            // UDP/TLS/RTP/SAVPF profile is rewritten, so m=audio 9 UDP/TLS/RTP/SAVPF 111 becomes
            // m=audio 9 RTP/SAVPF 111. The completion is cleared after delivery, so a later
            // COMPLETE sends nothing.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE && this.localSdpCompletion != null && connection != null) {
                SessionDescription localSdp = connection.getLocalDescription();
                SessionDescription modifiedDescription =
                        new SessionDescription(
                                localSdp.type, localSdp.description.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF"));
                localSdpCompletion.localSdpGenerated(modifiedDescription);
                this.localSdpCompletion = null;
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        PLog.e("pexkit.Call", "onIceCandidate " + iceCandidate.toString());
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        PLog.e("pexkit.Call", "onIceCandidatesRemoved");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        executor.execute(() -> {
            PLog.d("pexkit.Call", "added media stream " + mediaStream);
            if (this.connection == null) {
                return;
            }

            // Any earlier remote video track is detached from the remote proxy before the new
            // stream is considered.
            if (this.remoteVideoTrack != null) {
                this.remoteVideoTrack.removeSink(this.remoteSinks.get(0));
                this.remoteVideoTrack = null;
            }

            // Attached only when the stream has exactly one video track. With none or several, no
            // remote video is shown.
            if (mediaStream.videoTracks.size() == 1) {
                this.remoteVideoTrack = mediaStream.videoTracks.get(0);
                this.remoteVideoTrack.setEnabled(true);
                this.remoteVideoTrack.addSink(this.remoteSinks.get(0));
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        PLog.d("pexkit.Call", "removed media stream " + mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        PLog.e("pexkit.Call", "received data channel indication");
    }

    /**
     * Left empty, so adding or changing tracks never starts a new offer.
     */
    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        PLog.e("pexkit.Call", "onAddTrack");
    }

    public enum CameraFacing {
        FRONT,
        BACK
    }

    /**
     * Forwards frames to a target that can be swapped or cleared at any time. Both methods are
     * synchronized, so once setTarget(null) returns no frame reaches the old target. Frames that
     * arrive with no target are dropped with a log.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        ProxyVideoSink() {
        }

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (this.target == null) {
                PLog.d(TAG, "Dropping frame in proxy because target is null.");
            } else {
                this.target.onFrame(frame);
            }
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }
}
