// Stands in for org.webrtc.EglBase of the media engine's WebRTC build: the shared EGL context that
// renderers draw on. There is no EGL here; it only records whether the context is still live.
package org.webrtc;

public class EglBase {

    /** The handle renderers are initialised with; tells whether its EglBase was released. */
    public class Context {
        public boolean isReleased() { return released; }
    }

    private final Context context = new Context();
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        released = true;
    }
}
