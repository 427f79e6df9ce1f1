/*
 * Provides the two stock avatar drawables and a helper that shows the default avatar at once and a
 * loaded picture later. showAsync runs the load on the given executor, then posts any non-null
 * bitmap back to the main thread. The bitmap is used only if the view's tag still equals the key,
 * so the caller must set the tag to the key; otherwise the loaded picture never appears.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AvatarUtils {

    public static Drawable getDefaultAvatarImage() {
        return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_default);
    }

    public static Drawable getDirectoryAvatarImage() {
        return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_directory);
    }

    /**
     * Shows the default avatar, then the loaded picture (if any) once the loader has run, provided
     * the view's tag still holds the key.
     */
    static void showAsync(final ImageView view, final String key, Executor loader, final Callable<Bitmap> load) {
        // The default is set synchronously before loading starts, so a reused view never keeps its
        // previous picture while the load runs.
        view.setImageDrawable(getDefaultAvatarImage());
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The load runs on the executor's thread, not the caller's.
                    final Bitmap bitmap = load.call();
                    if (bitmap != null) {
                        // Views may only be changed on the main thread, so the result is posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // If the view was rebound to another key while loading, the old
                                // result is dropped.
                                if (key.equals(view.getTag())) {
                                    view.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure is logged and leaves the default avatar in place.
                    Log.e("AvatarUtils", "no picture for " + key, e);
                }
            }
        });
    }
}
