package com.welmelin.android.common.tab;

/**
 * A tab of the main screen, told when it is shown, left, cleared or refreshed.
 */
public interface TabAdapter {

    void onTabSelected();

    void onTabUnselected();

    void onClear();

    void onRefresh();

    void onChangeViewOrientation(int newOrientation);
}
