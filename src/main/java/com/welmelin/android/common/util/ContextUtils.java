/*
 * Small helpers that act on a Context: dimensions in pixels, hiding the keyboard, opening SMS/MMS
 * compose and accessibility announcements. The several-numbers SMS path shows a ThemedAlertDialog
 * holding a plain list. A pick dismisses the dialog and falls through to the one-number overload,
 * which builds the smsto: intent.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

public class ContextUtils {

    public static int translateDimensionToPixels(Context context, int dimenResId) {
        // getDimensionPixelSize rounds the dimension to whole pixels and gives at least one pixel
        // for any nonzero size.
        return context.getResources().getDimensionPixelSize(dimenResId);
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then the keyboard is left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * One number opens the SMS/MMS compose screen directly. Several numbers are offered in a list
     * titled with the contact's name, and the chosen one is used.
     */
    public static void sendSmsMms(final Context context, final ArrayList<String> numbers, String name) {
        // With no numbers, neither a compose screen nor an empty list dialog is opened.
        if (numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            sendSmsMms(context, numbers.get(0));
            return;
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, numbers));
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(context).setTitle(name)
                .setContentView(listView).setCancelable(true).build();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The builder sets no buttons, so the dialog has none, and this click handler must
                // dismiss the dialog itself before the compose screen opens.
                dialog.dismiss();
                sendSmsMms(context, numbers.get(position));
            }
        });
        dialog.show();
    }

    public static void sendSmsMms(Context context, String number) {
        // Uri.encode escapes characters such as '+' or spaces, so the whole number survives as the
        // smsto: URI's scheme-specific part.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
    }

    public static void announceForAccessibilityCompat(Context context, View view, CharSequence text) {
        // A null view is ignored and nothing is announced.
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }
}
