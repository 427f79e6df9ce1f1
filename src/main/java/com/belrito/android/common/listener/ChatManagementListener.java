/*
 * Callback that asks its implementer to start the chat the given bean describes.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

public interface ChatManagementListener {

    void initiateChat(ChatBean chatBean);
}
