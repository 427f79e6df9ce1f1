/*
 * Keeps one process-wide instance that owns a shared WebRTC EGL context and two maps from an
 * integer renderer id to a SurfaceViewRenderer and to the VideoRenderer that draws into it. The
 * static methods take bmeLockObj and work through that instance. initBmeIntegration must run
 * first, because setSurfaceView only logs and releaseRenderer does nothing while the instance is
 * null. releaseBmeIntegration frees the EGL context and drops the instance, so a later init builds
 * a fresh one.
 */
package com.belrito.bmeintegration;

import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.HashMap;
import java.util.Map;

public class BMEIntegration {

    private static final String TAG = "BMEIntegration";

    /**
     * Plain static flag with no lock. initializeWithExternalRenderers sets it,
     * areExternalRenderersEnabled reads it, and no other code in this class consults it.
     */
    private static boolean externalRenderers = false;

    /**
     * Guards every read and write of bme in the static methods, so creation, release and renderer
     * setup never interleave.
     */
    private static Object bmeLockObj = new Object();

    private static BMEIntegration bme = null;

    private EglBase rootEglBase = null;

    private Map<Integer, SurfaceViewRenderer> surfaceViewMap = null;
    private Map<Integer, VideoRenderer> videoRendererMap = null;


    private BMEIntegration() {
        this.rootEglBase = EglBase.create();
        this.surfaceViewMap = new HashMap<>();
        this.videoRendererMap = new HashMap<>();
    }

    private static void initBmeIntegration() {
        synchronized (bmeLockObj) {
            // Repeated calls keep the existing instance, so only the first call creates an EGL
            // context.
            if (bme == null)
                bme = new BMEIntegration();
        }
    }

    private static void releaseBmeIntegration() {
        synchronized (bmeLockObj) {
            if (bme != null) {
                bme.releaseEglContext();
                bme = null;
            }
        }
    }

    private static void releaseRenderer(int rendererId) {
        synchronized (bmeLockObj) {
            if (bme != null) {
                bme.removeRendererObjectById(rendererId);
            }
        }
    }

    private static void setSurfaceView(
                        Object surfaceView,
                        boolean isMirror,
                        long videoSource,
                        int rendererId) {
        if (surfaceView instanceof SurfaceViewRenderer) {
            final SurfaceViewRenderer rendererView = (SurfaceViewRenderer) surfaceView;
            synchronized (bmeLockObj) {
                if (bme != null) {
                    bme.initializeVideoRenderer(rendererView, isMirror, videoSource, rendererId);
                } else
                    Log.e(TAG, "bme is null ???");
            }

            // Runs after the lock is released, and also when bme was null. It queues a layout
            // request on the view's UI thread.
            rendererView.post(new Runnable() {
                @Override public void run() {
                if (rendererView != null) {
                    rendererView.requestLayout();
                }
                }
            });
        } else {
            Log.e(TAG, "Please check if view is a SurfaceViewRenderer");
        }
    }

    public static void initializeWithExternalRenderers(boolean externalRenderersEnabled){
        externalRenderers = externalRenderersEnabled;
    }

    public static boolean areExternalRenderersEnabled() {
        return externalRenderers;
    }

    /**
     * Looks up and removes both entries before releasing them. An unknown id yields two nulls,
     * which the release helpers skip. This requires that releaseEglContext has not run on this
     * instance, since that method sets both maps to null.
     */
    public void removeRendererObjectById(int rendererId) {
        SurfaceViewRenderer rendererView = surfaceViewMap.get(rendererId);
        VideoRenderer videoRenderer = videoRendererMap.get(rendererId);

        surfaceViewMap.remove(rendererId);
        videoRendererMap.remove(rendererId);

        releaseRendererView(rendererView);
        releaseVideoRenderer(videoRenderer);
    }

    public void initializeVideoRenderer(SurfaceViewRenderer rendererView,
                                        boolean isMirror,
                                        long videoSource,
                                        int rendererId) {
        // Every view shares rootEglBase's context, so this must run before releaseEglContext.
        rendererView.init(rootEglBase.getEglBaseContext(), null);
        rendererView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        rendererView.setMirror(isMirror);
        VideoRenderer videoRenderer = new VideoRenderer(rendererView, videoSource);
        // A repeated rendererId replaces both entries, so only the newest pair can later be
        // released by id.
        surfaceViewMap.put(rendererId,rendererView);
        videoRendererMap.put(rendererId,videoRenderer);
    }

    public void releaseVideoRenderer(VideoRenderer videoRenderer) {
        if (videoRenderer != null)
            videoRenderer.dispose();
    }

    public void releaseRendererView(SurfaceViewRenderer surfaceViewRenderer) {
        if (surfaceViewRenderer != null)
            surfaceViewRenderer.release();
    }

    public void releaseEglContext() {
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        this.surfaceViewMap = null;
        this.videoRendererMap = null;
    }


}
