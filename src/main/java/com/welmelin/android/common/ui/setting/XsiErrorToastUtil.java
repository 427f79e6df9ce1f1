/*
 * Shows an XSI request failure as a toast, filling the exception's message into the xsi_error
 * string resource.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.android.R;

public class XsiErrorToastUtil {

    /** Shows the failure's reason; callable from any thread. */
    public static void showToast(Context context, XsiException e) {
        BackgroundToast.show(context, context.getString(R.string.xsi_error, e.getMessage()));
    }
}
