/*
 * Asks for a server URL as soon as the tab is built, with the dialog prefilled from stored
 * preferences. A valid entry is saved with its actions path, and the listener is then told to
 * switch tabs. Cancelling tells the listener to exit the app.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewStub;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.welmelin.android.common.widget.InputDialogBuilder;

import org.belrito.android.R;

public class ServerUrlLoginStubTab extends StubTabBase
{
    public ServerUrlLoginStubTab( Activity activity, ViewStub stub, SigningUserInfo info, StubEventListener listener )
    {
        super( activity, stub, info, listener );
        // The dialog opens during construction, so super must already have set activity and
        // listener.
        showUrlInputDialog();
    }

    private void showUrlInputDialog()
    {
        final InputDialogBuilder inputDialog = new InputDialogBuilder( activity, R.string.login_url_title, R.string.login_url_hint );
        
        String cur_url = UCSharedPreference.getXsiURL();
        inputDialog.setText( cur_url );
        
        String cur_path = UCSharedPreference.getXsiActionsPathFromSharedPreferences();
        inputDialog.setXsiActionsPath( cur_path );
        
        inputDialog.hideAdvancedLogin( UCSharedPreference.hasHardcodedXsiActionsPath() );
        
        inputDialog.hideAdvancedLogin( true );
        inputDialog.setOnInputDialogEventListener( new InputDialogBuilder.OnInputDialogEventListener() {

            @Override
            public void onInputOK( String url_str, String actionsPath )
            {
                // Input is trimmed before the checks, so text made only of spaces counts as empty.
                String url = url_str.trim();
                if( TextUtils.isEmpty(url) )
                {
                    Toast.makeText( activity, R.string.please_input_server_url, Toast.LENGTH_SHORT ).show();
                    // Showing the dialog again keeps the user in it until an entry passes both
                    // checks or they cancel.
                    inputDialog.showDialog();
                }
                else if(!XsiRequestManager.isValidURL( url ))
                {
                    Toast.makeText( activity, R.string.invalidcontactname , Toast.LENGTH_SHORT ).show();
                    inputDialog.showDialog();
                }
                else
                {
                    // Reached only when the URL is non-empty and valid; the trimmed form is what
                    // gets stored.
                    UCSharedPreference.setXsiURL( url );
                    UCSharedPreference.setXsiActionsPath( actionsPath.trim() );
                    doSwitchTab();
                }
            }

            @Override
            public void onInputCancel()
            {
                exitFromTheApp();
            }
        } );
        // A failure to show the dialog is logged, not rethrown, so construction still finishes.
        try
        {
            inputDialog.showDialog();
        }
        catch( Exception e )
        {
            Log.e(Log.getTagClient(getClass()), "", e );
        }
    }

    private void doSwitchTab()
    {
        listener.onSwitchTab( this, 0, true );
    }

    private void exitFromTheApp()
    {
        listener.onExitApp();
    }

    /**
     * Type code 1 is what callers get for this tab.
     */
    @Override
    public int getStubTabType(){ return 1; }
}
