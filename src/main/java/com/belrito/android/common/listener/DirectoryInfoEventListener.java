/*
 * Receives the e-mail address a directory view shows when its e-mail button is pressed.
 */
package com.belrito.android.common.listener;

public interface DirectoryInfoEventListener {

    void onEmailButtonClicked(String email);
}
