package com.welmelin.android.common.widget.stub;

/**
 * The account the login stages sign in with.
 */
public class SigningUserInfo
{
    private final String userName;
    private final String password;

    public SigningUserInfo( String userName, String password )
    {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() { return userName; }

    public String getPassword() { return password; }
}
