/*
 * Builds dialogs from the app's own layout in place of the platform alert dialog. The Builder
 * collects the title, message, custom content, cancel flags and up to two buttons. build()
 * inflates themed_alert_dialog, fills or hides each part, and installs the view in a new
 * ThemedAlertDialog. Unset parts are hidden: a null or empty text, and a button whose text id is
 * 0.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * The app's alert dialog: title, message or custom content, and up to two buttons. A button click
 * only calls its listener, which dismisses the dialog itself when it is done.
 */
public class ThemedAlertDialog extends Dialog {

    private ThemedAlertDialog(Context context) {
        super(context);
        // Removes the platform title bar, since the inflated layout draws the title. This must
        // happen before setContentView, which build() calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private View contentView;
        private boolean cancelable = true;
        /**
         * A Boolean, so that null leaves Dialog's own touch-outside setting untouched.
         */
        private Boolean canceledOnTouchOutside;
        /**
         * 0 means the button is not wanted, and build() hides it.
         */
        private int positiveTextId;
        private int negativeTextId;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int stringId) {
            // The id is resolved immediately, and a later setTitle call replaces the text.
            return setTitle(context.getString(stringId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int stringId) {
            return setMessage(context.getString(stringId));
        }

        /**
         * The view goes into the dialog_content frame; a title or message set as well stays
         * visible.
         */
        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        /**
         * A text id of 0 hides the button, whatever listener is passed.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveTextId = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeTextId = textId;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Creates the dialog without showing it.
         */
        public ThemedAlertDialog build() {
            final ThemedAlertDialog dialog = new ThemedAlertDialog(context);
            // Inflated without a parent, so layout attributes on the layout's root are ignored.
            View view = LayoutInflater.from(context).inflate(R.layout.themed_alert_dialog, null);
            setText((TextView) view.findViewById(R.id.dialog_title), title);
            setText((TextView) view.findViewById(R.id.dialog_message), message);
            // The content view must not already have a parent, or addView throws.
            if (contentView != null) {
                ((FrameLayout) view.findViewById(R.id.dialog_content)).addView(contentView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            setButton(dialog, (Button) view.findViewById(R.id.dialog_positive), positiveTextId,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) view.findViewById(R.id.dialog_negative), negativeTextId,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(view);
            // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable. Applied
            // after this line, it therefore overrides setCancelable(false).
            dialog.setCancelable(cancelable);
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            return dialog;
        }

        private static void setText(TextView view, String text) {
            view.setText(text);
            // GONE rather than INVISIBLE, so an empty title or message takes up no room.
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private static void setButton(final ThemedAlertDialog dialog, Button button, int textId,
                final DialogInterface.OnClickListener listener, final int which) {
            if (textId == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. It
                    // is called without a null check, so a listener is needed whenever a text id
                    // is set.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
