/*
 * Tests the server URL dialog shown when the app starts. XsiSession.startApp launches the main
 * activity with the dialog, and enterInDialog types a URL into it and confirms. A valid URL is
 * trimmed, stored with the XSI actions path and logs the app in, showing the main layout. An empty
 * or malformed URL gets a toast and leaves the same dialog open, and cancel finishes the activity.
 */
package com.welmelin.android.common.widget.stub;

import static com.belrito.android.xsilibrary.XsiSession.enterInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiSession;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginStageTest {

    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = XsiSession.startApp();
    }

    @Test
    public void validUrlIsStoredAndReachesTheMainScreen() {
        // The spaces around the URL must be trimmed before it is stored.
        enterInDialog(" http://127.0.0.1:9/ ");

        assertEquals("http://127.0.0.1:9/", UCSharedPreference.getXsiURL());
        // Logging in also stores the actions path next to the URL.
        assertEquals("/xsi-actions", UCSharedPreference.getString("xsi_actions_path", null));
        assertTrue(ClientCommonApplication.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_stub_title).getVisibility());
    }

    @Test
    public void emptyAndInvalidUrlsKeepTheDialog() {
        Dialog first = enterInDialog("   ");
        // Spaces alone count as empty and get the missing-input toast.
        assertEquals(activity.getString(R.string.please_input_server_url), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        enterInDialog("not a url");
        // Text that is not a URL gets a different toast, and neither attempt logs in or shows the
        // main layout.
        assertEquals(activity.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());
        // Both attempts used the same dialog, so it was never closed and reopened.
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelClosesTheApp() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();

        assertTrue(activity.isFinishing());
    }
}
