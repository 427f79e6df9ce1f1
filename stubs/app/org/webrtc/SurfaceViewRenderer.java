// Stands in for org.webrtc.SurfaceViewRenderer of the media engine's WebRTC build: a SurfaceView
// that draws video frames through EGL. Nothing is drawn here; it records how it was set up.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    private EglBase.Context eglContext;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private boolean released;
    VideoRenderer videoRenderer;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        released = false;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        released = true;
    }

    public EglBase.Context getEglContext() { return eglContext; }
    public RendererCommon.ScalingType getScalingType() { return scalingType; }
    public boolean isMirror() { return mirror; }
    public boolean isReleased() { return released; }
    /** The last VideoRenderer that fed this view, or null. */
    public VideoRenderer getVideoRenderer() { return videoRenderer; }
}
