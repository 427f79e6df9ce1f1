// Stands in for org.webrtc.RendererCommon of the media engine's WebRTC build: the renderer types
// BMEIntegration names (only the scaling type it uses).
package org.webrtc;

public class RendererCommon {

    /** Renderer event sink; BMEIntegration passes none. */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT }
}
