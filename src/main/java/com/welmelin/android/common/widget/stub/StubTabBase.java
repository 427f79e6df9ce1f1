package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.ViewStub;

/**
 * A login stage shown through a ViewStub of the host activity.
 */
public abstract class StubTabBase
{
    protected Activity activity;
    protected StubEventListener listener;

    public StubTabBase( Activity activity, ViewStub stub, SigningUserInfo info, StubEventListener listener )
    {
        this.activity = activity;
        this.listener = listener;
        stub.inflate();
    }

    public abstract int getStubTabType();
}
