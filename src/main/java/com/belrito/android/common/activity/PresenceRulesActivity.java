package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.view.PresenceRulesAction;
import com.welmelin.android.common.util.StatusUtils;

import org.belrito.android.R;

/**
 * The presence rule for incoming calls, one of five, and the number calls are forwarded to. Both
 * are kept in the app's preferences.
 */
public class PresenceRulesActivity extends FragmentActivity implements View.OnClickListener {

    public static final String PREF_RULE = "presence_rule";
    public static final String PREF_NUMBER = "presence_rule_number";

    /** Stored value of each rule, indexed by PresenceRulesAction's ACTION_ codes. */
    private static final String[] RULES = {StatusUtils.CUSTOM_PRESENCE_FORWARDTONUMBER,
            StatusUtils.CUSTOM_PRESENCE_FORWARDTOVOICE, StatusUtils.CUSTOM_PRESENCE_SILENTALERT,
            StatusUtils.CUSTOM_PRESENCE_CLEAR, StatusUtils.CUSTOM_PRESENCE_NOACTION};
    private static final int[] ROWS = {R.id.rule_forward_to_number, R.id.rule_forward_to_voicemail,
            R.id.rule_silent_alert, R.id.rule_clear, R.id.rule_none};
    private static final int[] TITLES = {R.string.presence_rule_forward_to_number,
            R.string.presence_rule_forward_to_voicemail, R.string.presence_rule_silent_alert,
            R.string.presence_rule_clear, R.string.presence_rule_none};

    private final PresenceRulesAction[] rows = new PresenceRulesAction[RULES.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_rules_activity);
        String rule = UCSharedPreference.getString(PREF_RULE, StatusUtils.CUSTOM_PRESENCE_NOACTION);
        for (int action = 0; action < RULES.length; action++) {
            rows[action] = (PresenceRulesAction) findViewById(ROWS[action]);
            rows[action].setTitle(TITLES[action]);
            rows[action].setAction(action);
            rows[action].setChecked(RULES[action].equals(rule));
            rows[action].setOnClickListener(this);
        }
        rows[PresenceRulesAction.ACTION_FORWARDTONUMBER].setParam(UCSharedPreference.getString(PREF_NUMBER, ""));
    }

    /**
     * Chooses the clicked rule; forwarding to a number first needs a number, asked for in the
     * row's dialog, whose OK clicks the row again.
     */
    @Override
    public void onClick(View v) {
        PresenceRulesAction row = (PresenceRulesAction) v;
        if (row.getAction() == PresenceRulesAction.ACTION_FORWARDTONUMBER) {
            if (!row.hasParam()) {
                row.showParamDialog();
                return;
            }
            UCSharedPreference.putString(PREF_NUMBER, row.getParam());
        }
        for (PresenceRulesAction r : rows) {
            r.setChecked(r == row);
        }
        UCSharedPreference.putString(PREF_RULE, RULES[row.getAction()]);
    }
}
