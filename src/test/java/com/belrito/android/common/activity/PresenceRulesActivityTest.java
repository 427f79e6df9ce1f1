/*
 * Drives the presence-rules screen under Robolectric and checks that each choice shows in its rows
 * and is written to UCSharedPreference. The test builds the activity, clicks rule rows and answers
 * the number dialog through the shared enterInDialog helper. It then builds a second activity to
 * see that the stored rule and number are read back when the screen starts. The order of steps
 * matters: the forwarding rule is kept only after a non-empty number is entered, so the empty
 * attempt has to come before the valid one.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.xsilibrary.XsiSession.enterInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.view.PresenceRulesAction;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresenceRulesActivityTest {

    /**
     * Looks a rule row up by its view id; the cast throws ClassCastException if the id names a
     * view of another type.
     */
    private static PresenceRulesAction row(PresenceRulesActivity activity, int id) {
        return (PresenceRulesAction) activity.findViewById(id);
    }

    @Test
    public void aRuleIsChosenForwardingAsksForTheNumberAndBothAreKept() {
        PresenceRulesActivity activity = Robolectric.buildActivity(PresenceRulesActivity.class).setup().get();
        // With no rule stored yet, the none row is the starting choice, and row titles come from
        // string resources.
        assertTrue(row(activity, R.id.rule_none).isChecked());
        assertEquals(activity.getString(R.string.presence_rule_silent_alert), row(activity, R.id.rule_silent_alert).getTitle());

        row(activity, R.id.rule_silent_alert).performClick();
        assertTrue(row(activity, R.id.rule_silent_alert).isChecked());
        assertFalse(row(activity, R.id.rule_none).isChecked());
        assertEquals("silentalert", UCSharedPreference.getString(PresenceRulesActivity.PREF_RULE, null));

        // forwarding without a number opens the dialog; an empty number is refused
        PresenceRulesAction forward = row(activity, R.id.rule_forward_to_number);
        forward.performClick();
        // An empty entry is refused with a toast, while the dialog stays open, the row stays
        // unchecked and neither preference changes, so the rule chosen before is still the stored
        // one.
        enterInDialog("");
        assertEquals(activity.getString(R.string.numberremind), ShadowToast.getTextOfLatestToast());
        assertFalse(forward.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("silentalert", UCSharedPreference.getString(PresenceRulesActivity.PREF_RULE, null));
        assertNull(UCSharedPreference.getString(PresenceRulesActivity.PREF_NUMBER, null));

        // The same dialog, still showing, now takes a number. The forwarding row becomes the only
        // checked row, and both the rule key and the number are written.
        enterInDialog("5550123");
        assertTrue(forward.isChecked());
        assertFalse(row(activity, R.id.rule_silent_alert).isChecked());
        assertEquals("forwardtonumber", UCSharedPreference.getString(PresenceRulesActivity.PREF_RULE, null));
        assertEquals("5550123", UCSharedPreference.getString(PresenceRulesActivity.PREF_NUMBER, null));

        // A fresh activity has to restore the checked row and that row's parameter from
        // preferences alone, which shows that both values outlive the first instance.
        PresenceRulesActivity again = Robolectric.buildActivity(PresenceRulesActivity.class).setup().get();
        assertTrue(row(again, R.id.rule_forward_to_number).isChecked());
        assertEquals("5550123", row(again, R.id.rule_forward_to_number).getParam());
    }
}
