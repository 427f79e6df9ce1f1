package com.belrito.android.common.view.listener;

public interface OnFilterChangeEventListener {

    /** Codes are 16 all, 32 missed, 64 received and 128 placed. */
    void onFilterChanged(int oldFilter, int newFilter);
}
