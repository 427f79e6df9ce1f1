package com.welmelin.android.common.widget.stub;

public interface StubEventListener
{
    /**
     * Asks the host to leave the login stage "from" for tab "index"; "signIn" asks it to sign in
     * first.
     */
    void onSwitchTab( StubTabBase from, int index, boolean signIn );

    void onExitApp();
}
