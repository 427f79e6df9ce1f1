/*
 * Calls BMEIntegration's private static methods by name through reflection. The order is: init,
 * setSurfaceView for two renderers, releaseRenderer for id 1, then full release. After each of the
 * last three steps it prints the state of both SurfaceViewRenderer views. The views are built on
 * the Robolectric application context.
 */
package com.belrito.examples;

import com.belrito.bmeintegration.BMEIntegration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.lang.reflect.Method;

/**
 * Does the media engine's part: it reaches BMEIntegration's private static entry points the way
 * the engine does through JNI. Run: mvn -q test -Dtest=BmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BmeExample {

    @Test
    public void run() throws Exception {
        SurfaceViewRenderer local = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        SurfaceViewRenderer remote = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());

        engine("initBmeIntegration");
        // Arguments are passed by position: the view, a flag that the print label calls mirrored,
        // a long, and an int id. The later releaseRenderer call refers to the first view by that
        // int id, 1.
        engine("setSurfaceView", local, true, 1001L, 1);
        engine("setSurfaceView", remote, false, 2002L, 2);
        print("after setSurfaceView 1 (mirrored) and 2", local, remote);
        engine("releaseRenderer", 1);
        print("after releaseRenderer 1", local, remote);
        engine("releaseBmeIntegration");
        print("after releaseBmeIntegration", local, remote);
    }

    /**
     * Invokes every declared method with this name, each with the same arguments. A name that
     * matches nothing does nothing. The null target works only because these methods are static.
     */
    private static void engine(String name, Object... args) throws Exception {
        for (Method m : BMEIntegration.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
        }
    }

    private static void print(String when, SurfaceViewRenderer... views) {
        System.out.println(when + ":");
        for (int i = 0; i < views.length; i++) {
            // Renderers are numbered from 1 in argument order, so renderer 1 is the local view and
            // renderer 2 the remote one.
            SurfaceViewRenderer v = views[i];
            VideoRenderer r = v.getVideoRenderer();
            System.out.println("  renderer " + (i + 1) + ": " + v.getScalingType() + (v.isMirror() ? " mirrored" : "")
                    + ", EGL context " + (v.getEglContext().isReleased() ? "released" : "live")
                    + ", view " + (v.isReleased() ? "released" : "active")
                    + ", source " + r.getVideoSource() + (r.isDisposed() ? " disposed" : " attached"));
        }
    }
}
