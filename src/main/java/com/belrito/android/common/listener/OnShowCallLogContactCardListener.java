/*
 * Asked to show the contact card for a call log entry, along with the call history tab that asked.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.tab.CallHistoryTab;

public interface OnShowCallLogContactCardListener {

    void onShowCallLogContactCard(CallHistoryTab source, CallLogInfo callLogInfo);
}
