/*
 * Builds a themed dialog with a single-line text field, an Advanced checkbox and a hidden second
 * field for an Xsi Actions path, then reports the result through a listener. Either constructor
 * calls build, which creates every view and the dialog, so the setters work right after
 * construction and before showDialog. The listener is only read when a button is pressed or the
 * dialog is cancelled, so it can be set any time before that. Ticking the checkbox shows the path
 * field and unticking hides it, and OK delivers both fields' text.
 */
package com.welmelin.android.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Builds an input dialog with an optional advanced Xsi Actions path field
 */
public class InputDialogBuilder
{
    /**
     * This is created in build and read by the OK handler when input is confirmed.
     */
    private EditText editText;
    private EditText xsiActionsEditText;
    private CheckBox advancedCheckBox; 
    private ThemedAlertDialog dialog;
    /**
     * This may stay null, and each handler checks it before notifying.
     */
    private OnInputDialogEventListener listener;

    /**
     * Interface to notify whether new input was OK'd or cancelled 
     */
    public interface OnInputDialogEventListener
    {
        /**
         * Notify the new input value
         * @param newValue The value entered by the user
         * @param xsiActionsPath The Xsi Server Path
         */
        void onInputOK(String newValue, String xsiActionsPath);
        
        /**
         * Notify that input was cancelled
         */
        void onInputCancel();
    }
    
    /**
     * Ids of 0 make build use the title and message strings.
     */
    public InputDialogBuilder(Context context, String title, String message)
    {
        build(context, title, message, 0, 0);
    }

    /**
     * build uses each non-zero id; an id of 0 makes it fall back to the null string for that part.
     */
    public InputDialogBuilder(Context context, int titleTextId, int messageTextId)
    {
        build(context, null, null, titleTextId, messageTextId);
    }
    
    /**
     * Allows to set an event listener
     * @param listener The listener to set
     */
    public void setOnInputDialogEventListener(InputDialogBuilder.OnInputDialogEventListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Sets the current displayed text
     * @param text The text to set
     */
    public void setText(String text)
    {
        editText.setText(text);
    }
    
    /**
     * Sets the current Xsi Actions Path
     * @param xsiActionsPath The Xsi Actions Path to set
     */
    public void setXsiActionsPath(String xsiActionsPath)
    {
        xsiActionsEditText.setText(xsiActionsPath);
    }
    
    /**
     * Hides the Advanced Login options
     * @param hide Whether to hide them
     */
    public void hideAdvancedLogin(boolean hide)
    {
        // This only hides, so calling it with false leaves the views unchanged and cannot bring
        // them back after a call with true.
        if (hide)
        {
            xsiActionsEditText.setVisibility(View.GONE);
            advancedCheckBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the dialog
     */
    public void showDialog()
    {
        dialog.show();
    }

    private void build(final Context context, final String title, final String message, final int titleTextId, final int messageTextId)
    {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        if (titleTextId == 0)
            builder.setTitle(title);
        else
            builder.setTitle(titleTextId);
        if (messageTextId == 0)
            builder.setMessage(message);
        else
            builder.setMessage(messageTextId);
        builder.setCancelable(true);
        
        editText = new EditText(context);
        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();
        
        advancedCheckBox = new CheckBox(context);
        advancedCheckBox.setText(R.string.advanced);
        // The listener refers to xsiActionsEditText, which is assigned further down. That works
        // because the listener only runs on a later check change.
        advancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                if (isChecked)
                {
                    xsiActionsEditText.setVisibility(View.VISIBLE);
                }
                else
                {  
                    xsiActionsEditText.setVisibility(View.GONE);
                }
            }
        });
        
        xsiActionsEditText = new EditText(context);
        xsiActionsEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        xsiActionsEditText.setSingleLine();
        // The field starts hidden to match the unchecked box.
        xsiActionsEditText.setVisibility(View.GONE);
        xsiActionsEditText.setHint(R.string.xsi_actions_path_hint);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by all three views, giving each the full width and the same
        // bottom margin.
        params.bottomMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);

        linearLayout.addView(editText, params);
        linearLayout.addView(advancedCheckBox, params);
        linearLayout.addView(xsiActionsEditText, params);
    
        builder.setContentView(linearLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Focus moves to the main field first so the keyboard can be hidden through it.
                editText.requestFocus();

                // hide soft input
                ContextUtils.hideSoftInput(context, editText);

                dialog.dismiss();
                // The path text is delivered even when the Advanced field is hidden, so it may be
                // empty or hold a value set by setXsiActionsPath.
                if (listener != null) listener.onInputOK(editText.getText().toString(), xsiActionsEditText.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) listener.onInputCancel();
            }
        });

        dialog = builder.build();
        // Cancelling the dialog, which setCancelable(true) allows, dismisses it and reports
        // onInputCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                if (listener != null) listener.onInputCancel();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // disable search button
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                {
                    return true;
                }
                return false;
            }
        });
    }
}
