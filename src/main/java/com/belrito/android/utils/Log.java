/*
 * Static wrappers over the platform logger, plus tag builders that prefix a class's simple name
 * with the layer it belongs to.
 */
package com.belrito.android.utils;

/**
 * The app's logging facade over android.util.Log. Method start and end traces go to the debug
 * level.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void started(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void finished(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * For example, a class named Foo gives "Client.Foo". An anonymous class has an empty simple
     * name, so it gives just "Client.".
     */
    public static String getTagClient(Class<?> clazz) {
        return "Client." + clazz.getSimpleName();
    }

    /**
     * Same scheme under "UI.", so logcat output can be filtered by layer through the tag prefix.
     */
    public static String getTagUI(Class<?> clazz) {
        return "UI." + clazz.getSimpleName();
    }
}
