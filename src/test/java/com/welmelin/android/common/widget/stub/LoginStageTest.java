package com.welmelin.android.common.widget.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginStageTest {

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog enterUrl(String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((FrameLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(url);
        dialog.findViewById(R.id.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void validUrlIsStoredAndReachesTheMainScreen() {
        enterUrl(" http://127.0.0.1:9/ ");

        assertEquals("http://127.0.0.1:9/", UCSharedPreference.getXsiURL());
        assertTrue(ClientCommonApplication.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_stub_title).getVisibility());
    }

    @Test
    public void emptyAndInvalidUrlsKeepTheDialog() {
        Dialog first = enterUrl("   ");
        assertEquals(activity.getString(R.string.please_input_server_url), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        enterUrl("not a url");
        assertEquals(activity.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelClosesTheApp() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();

        assertTrue(activity.isFinishing());
    }
}
