/*
 * Looks up a shared account by its full code and reports back to EnterCodeFragment. onPreExecute
 * tells the fragment to show its spinner, the lookup runs in the background with the username of
 * the logged-in user, and onPostExecute passes the result to the fragment.
 */
package com.brarorex.android.account.code;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.account.SharedAccount;

class CheckCodeTask extends ExceptionHandlingAsyncTask<Void, Void, SharedAccount>
{
    private final EnterCodeFragment invoker;
    private final String code;

    CheckCodeTask( EnterCodeFragment invoker, String code )
    {
        super( invoker, true );
        this.invoker = invoker;
        this.code = code;
    }

    @Override
    protected String getMessageInCaseOfError()
    {
        // Message used by the base class when the background lookup throws.
        return getString( R.string.checkCodeException );
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        invoker.onCheckCodeTaskStarted();
    }

    @Override
    protected SharedAccount executeInBackground( Void... params )
    {
        // userDetails is inherited from the base task, and the code is used exactly as the user
        // typed it.
        return AccountController.getSharedAccountByFullCode( userDetails.username, code );
    }

    @Override
    protected void onPostExecute( SharedAccount account )
    {
        super.onPostExecute( account );
        invoker.onCheckCodeTaskCompleted( account );
    }
}
