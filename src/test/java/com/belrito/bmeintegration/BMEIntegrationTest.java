/*
 * Drives BMEIntegration's private static entry points by reflection, in the way the media engine
 * calls them. The renderer steps are init, attaching SurfaceViewRenderers as local or remote views
 * with a source and an id, releasing one renderer by id, and releasing the whole integration.
 * After each test the integration is released, so the next test starts uninitialized.
 */
package com.belrito.bmeintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BMEIntegrationTest {

    /** Calls a private static entry point as the media engine does through JNI. */
    private static void engine(String name, Object... args) throws Exception {
        // Invokes every declared method with the given name; a name with no match does nothing.
        for (Method m : BMEIntegration.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
        }
    }

    private static SurfaceViewRenderer view() {
        // Each renderer is built on the Robolectric application as its context.
        return new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        engine("releaseBmeIntegration");
    }

    @Test
    public void engineSetsUpAndReleasesRenderers() throws Exception {
        SurfaceViewRenderer local = view();
        SurfaceViewRenderer remote = view();
        engine("initBmeIntegration");
        // Arguments are the view, a local flag (local views are mirrored and fit to aspect), a
        // video source and the id that releaseRenderer later uses.
        engine("setSurfaceView", local, true, 11L, 1);
        engine("setSurfaceView", remote, false, 22L, 2);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, local.getScalingType());
        assertTrue(local.isMirror());
        assertEquals(22L, remote.getVideoRenderer().getVideoSource());
        // Both views share one EGL context, checked by identity.
        assertTrue(local.getEglContext() == remote.getEglContext());

        // Releasing id 1 releases only that view and disposes its video renderer.
        engine("releaseRenderer", 1);
        assertTrue(local.isReleased());
        assertTrue(local.getVideoRenderer().isDisposed());
        assertFalse(remote.isReleased());

        engine("releaseBmeIntegration");
        assertTrue(remote.getEglContext().isReleased());
        // Once the integration is released, a renderer release by id no longer disposes the
        // remaining view's renderer.
        engine("releaseRenderer", 2);
        assertFalse(remote.getVideoRenderer().isDisposed());
    }

    @Test
    public void initIsIdempotentAndOtherViewsAreIgnored() throws Exception {
        SurfaceViewRenderer early = view();
        // Before init a view is not set up, so it gets no EGL context.
        engine("setSurfaceView", early, false, 1L, 1);
        assertNull(early.getEglContext());

        SurfaceViewRenderer a = view();
        SurfaceViewRenderer b = view();
        engine("initBmeIntegration");
        engine("setSurfaceView", a, false, 1L, 1);
        // A second init keeps the existing context, so views attached before and after it share
        // one.
        engine("initBmeIntegration");
        engine("setSurfaceView", b, false, 2L, 2);
        assertTrue(a.getEglContext() == b.getEglContext());
        // A plain View is not a SurfaceViewRenderer; the call must pass without throwing.
        engine("setSurfaceView", new View(RuntimeEnvironment.getApplication()), false, 3L, 3);
    }
}
