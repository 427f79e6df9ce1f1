package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.android.R;

public class XsiErrorToastUtil {

    /** Shows the failure's reason; callable from any thread. */
    public static void showToast(final Context context, final XsiException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.xsi_error, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }
}
