// Stands in for org.webrtc.VideoRenderer of the media engine's own WebRTC build (which has this
// two-argument constructor): links a native video source handle to a view. No frames flow here;
// it records the link and whether it was disposed.
package org.webrtc;

public class VideoRenderer {

    private final long videoSource;
    private boolean disposed;

    public VideoRenderer(SurfaceViewRenderer view, long videoSource) {
        this.videoSource = videoSource;
        view.videoRenderer = this;
    }

    public void dispose() {
        disposed = true;
    }

    public long getVideoSource() { return videoSource; }
    public boolean isDisposed() { return disposed; }
}
