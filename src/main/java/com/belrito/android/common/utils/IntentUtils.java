package com.belrito.android.common.utils;

import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    /** An e-mail compose intent to the address with the given subject. */
    public static Intent getEmailIntent(String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return intent;
    }
}
