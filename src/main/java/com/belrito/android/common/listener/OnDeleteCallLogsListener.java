/*
 * Asked to delete one call log entry or, from the switcher bar's delete button, all of them.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

public interface OnDeleteCallLogsListener {

    void onDeleteCallLog(CallLogInfo callLogInfo);

    void onDeleteAllCallLogs();
}
