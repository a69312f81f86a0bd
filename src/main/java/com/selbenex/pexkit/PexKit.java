package com.selbenex.pexkit;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Main “namespace”.
 */

public class PexKit {

    /**
     * The fully qualified class name, used as the log tag.
     */
    private String TAG = getClass().getName();

    /** Application context. */
    private Context context;
    /** Video renderer for remote video. */
    private SurfaceViewRenderer remoteVideoView;
    /** Video renderer for local video. */
    private SurfaceViewRenderer localVideoView;
    /** Global EGL context, handles various video subcomponents. */
    private EglBase eglBase;

    /**
     * Interface for receiving call events.
     */
    public interface Callbacks {
        /**
         * First remote frame of data was rendered.
         */
        void onFirstFrameRendered();

        /**
         * Frame resolution has changed.
         *
         * @param width   New frame's width.
         * @param height  New frame's height.
         * @param rotation New frame's rotation.
         */
        void onFrameResolutionChanged(int width, int height, int rotation);
    }

    /**
     * Holds the context and both renderers. Both views are initialised here against one shared EGL
     * context, so neither may be null when this runs.
     */
    private PexKit(Context context, SurfaceViewRenderer remoteVideoView, SurfaceViewRenderer localVideoView) {
        this.context = context;
        this.remoteVideoView = remoteVideoView;
        this.localVideoView = localVideoView;

        // Each PexKit owns a fresh EGL context. It stays alive until releaseEgl is called.
        this.eglBase = EglBase.create();

        // init must run before any other renderer setting is applied. Passing null means no
        // renderer events are reported.
        this.localVideoView.init(eglBase.getEglBaseContext(), null);
        this.localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.remoteVideoView.init(eglBase.getEglBaseContext(), null);
        this.remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // Local video (pip) is drawn on top of the remote view
        this.localVideoView.setZOrderMediaOverlay(true);
        // Hardware scaling is enabled for the small local preview only.
        this.localVideoView.setEnableHardwareScaler(true);
        this.remoteVideoView.setEnableHardwareScaler(false);
        this.remoteVideoView.setMirror(false);
        // The local camera view is mirrored so it looks like a mirror to the user. Remote video is
        // shown as received.
        this.localVideoView.setMirror(true);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reports true only when both renderers were supplied.
     */
    public boolean canDoVideo() {
        return remoteVideoView != null && localVideoView != null;
    }

    protected SurfaceViewRenderer getRemoteVideoView() {
        return remoteVideoView;
    }

    protected SurfaceViewRenderer getLocalVideoView() { return localVideoView; }

    protected EglBase getEglBase() {
        return eglBase;
    }

    /** Creates the PexKit main platform with a new EGL context.
     */
    public static PexKit create(Context appContext, SurfaceViewRenderer remoteView, SurfaceViewRenderer localView) {
        // Every call creates a new EGL context. Pair each call with releaseEgl.
        return new PexKit(appContext, remoteView, localView);
    }

    /**
     * Release the egl context.
     */
    protected void releaseEgl() {
        // The null check allows this to be called on an instance whose context was never created.
        if (eglBase != null)
            eglBase.release();
    }
}
