/*
 * Callback handed an e-mail address when an e-mail button is clicked.
 */
package com.belrito.android.common.listener;

public interface OnEmailSendButtonListener {

    void onEmailButtonClicked(String email);
}
