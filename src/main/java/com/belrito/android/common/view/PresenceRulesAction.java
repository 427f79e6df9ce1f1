/*
 * A selectable row for a presence rule. It shows a title and a radio button that carries the
 * checked state. Only when the action is ACTION_FORWARDTONUMBER does it also show the forwarding
 * number with an edit control. Each setter stores its value and calls update, which redraws on the
 * UI thread. Tapping the number opens a phone-number dialog; confirming a non-empty entry stores
 * it through setParam and then performs a click on the row itself.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;

public class PresenceRulesAction extends RelativeLayout implements Checkable {
	/**
	 * Action codes kept in action; only ACTION_FORWARDTONUMBER changes what update shows, and
	 * every other value hides the number and edit button.
	 */
	public static final int ACTION_FORWARDTONUMBER = 0;
	public static final int ACTION_FORWARDTOVOICE = 1;
	public static final int ACTION_SILENTALERT = 2;
	public static final int ACTION_CLEAR = 3;
	public static final int ACTION_NONE = 4;

	private String title = "";
	/**
	 * Forwarding number; an empty string means none is set, and update then shows the enter-number
	 * prompt instead.
	 */
	private String param = "";
	private int action = ACTION_NONE;
	private TextView titleHolder;
	private RelativeLayout param_layout;
	private TextView paramHolder;
	private ImageButton edit;
	private ThemedAlertDialog paramDialog;
	private RadioButton radiobutton;

	/**
	 * Must be an Activity, because update casts it to reach runOnUiThread.
	 */
	private Context context;

	public PresenceRulesAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Inflating with attachToRoot true adds the layout's children to this view, so initView
		// can find them by id straight after.
		LayoutInflater.from(context).inflate(R.layout.presence_rules_action,
				this, true);
		initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		update();
	}

	private void initView() {
		titleHolder = (TextView) findViewById(R.id.title);
		param_layout = (RelativeLayout) findViewById(R.id.param_layout);

		paramHolder = (TextView) findViewById(R.id.param);

		// The number and edit button start hidden; update decides their visibility from action and
		// param.
		paramHolder.setVisibility(View.GONE);

		edit = (ImageButton) findViewById(R.id.edit);

		edit.setVisibility(View.GONE);

		radiobutton = (RadioButton) findViewById(R.id.radiobutton);

	}

	private void update() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (titleHolder != null) {
					titleHolder.setText(title);
				}
				if (paramHolder != null) {
					paramHolder.setEnabled(!param.isEmpty());
					if (action == ACTION_FORWARDTONUMBER) {
						paramHolder.setVisibility(View.VISIBLE);
						// With no number yet, the prompt is shown and both the edit button and the
						// surrounding layout stop taking clicks or focus.
						if (param.isEmpty()) {
							paramHolder.setText(R.string.presence_rule_enter_number);
							edit.setClickable(false);
							edit.setFocusable(false);
							param_layout.setClickable(false);
							param_layout.setFocusable(false);
							param_layout.setBackgroundResource(android.R.color.transparent);
							if (edit != null) {
								edit.setVisibility(View.GONE);
							}
						} else {
							paramHolder.setText(param);
							// setOnClickListener also makes the view clickable again, undoing the
							// empty-number branch, so both the icon and the whole layout open the
							// dialog.
							edit.setOnClickListener(paramClicklistener);
							edit.setFocusable(true);
							param_layout.setOnClickListener(paramClicklistener);
							param_layout.setFocusable(true);
							param_layout.setBackgroundResource(R.drawable.pressable_background);
							if (edit != null) {
								edit.setVisibility(View.VISIBLE);
							}
						}
					} else {
						paramHolder.setVisibility(View.GONE);
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	private OnClickListener paramClicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showParamDialog();
		}
	};

	public void showParamDialog() {
		// A new dialog is built only when none exists or the last one is no longer showing, so
		// repeated taps do not stack dialogs.
		if (this.paramDialog == null || !this.paramDialog.isShowing()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout content = new LinearLayout(context);
			int offsetTopBottom = ContextUtils.translateDimensionToPixels(
					context, R.dimen.viewOffsetMedium);
			content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
			final EditText input = new EditText(context);
			input.setText(param);
			input.setHint(R.string.presence_rule_enter_number);
			input.setHintTextColor(ContextCompat.getColor(context, R.color.hint_color));
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			content.addView(input, params);
			ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
			this.paramDialog = builder.setContentView(content)
					.setTitle(R.string.presence_rule_forward_to_number)
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContextUtils.hideSoftInput(context, input);
							// An empty entry only shows a reminder toast; param is left unchanged
							// and dismiss is not called.
							if(input.getText().toString().isEmpty()){
								Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
							} else{
								setParam(input.getText().toString());
								dialog.dismiss();
								// Clicking the row runs the click listener set on it, so
								// confirming a number acts like tapping this row.
								PresenceRulesAction.this.performClick();
							}
							
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContextUtils.hideSoftInput(context, input);
							dialog.dismiss();
						}
					}).build();
			this.paramDialog.show();
		}
	}

	public boolean hasParam() {
		return !TextUtils.isEmpty(param);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(int titleId) {
		// A titleId of -1 keeps the current title but still redraws.
		if (titleId != -1) {
			this.title = getResources().getString(titleId);
		}
		update();
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
		update();
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
		update();
	}

	/**
	 * Implementation of the Checkable interface
	 */
	@Override
	public void setChecked(boolean isChecked) {
		// The radio button holds the checked state, so these three methods read and write it
		// rather than a field of their own.
		if (radiobutton != null) {
			radiobutton.setChecked(isChecked);
		}

	}

	@Override
	public boolean isChecked() {
		return radiobutton != null ? radiobutton.isChecked() : false;
	}

	@Override
	public void toggle() {
		if (radiobutton != null) {
			radiobutton.toggle();
		}
	}
}
