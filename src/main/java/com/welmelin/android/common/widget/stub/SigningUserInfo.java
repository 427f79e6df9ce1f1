package com.welmelin.android.common.widget.stub;

/**
 * The account the login stages sign in with; the account itself comes from the settings.
 */
public class SigningUserInfo
{
}
