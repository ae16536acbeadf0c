/*
 * Screen where the user types a shared account code. Submitting from the keyboard starts
 * CheckCodeTask, which calls back into this fragment to start and stop the spinner. An unknown
 * code or a disabled account shows a message under the field, while a valid account goes to the
 * parent AccountSelectionFragment. This fragment must be hosted as a child of that fragment.
 */
package com.brarorex.android.account.code;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.device.account.SharedAccount;
import com.brarorex.device.controller.Controller;

public class EnterCodeFragment extends BaseFragment
{
   private EditText codeText;
   private TextView codeInvalidMessage;

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View currentView = inflater.inflate( R.layout.fragment_account_entercode, container, false);

      codeText = (EditText) currentView.findViewById( R.id.code );
      codeInvalidMessage = (TextView) currentView.findViewById( R.id.codeInvalidMessage );

      codeText.setOnEditorActionListener( ( textView, actionId, keyEvent ) ->
      {
         // A null KeyEvent means an editor action from the soft keyboard; a hardware Enter sends
         // both a down and an up event, so only the down event submits and the code is checked
         // once.
         if ((keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) && validateMandatory( codeText, false ))
         {
            hideKeyboard();
            // The previous error message is cleared before the new check starts.
            codeInvalidMessage.setVisibility( View.GONE );
            new CheckCodeTask( this, codeText.getText().toString()).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
         }
         // Returning true consumes every editor action, even when the field fails validation and
         // nothing is submitted.
         return true;
      } );

      // Some devices are configured to use a number keypad for the code field.
      if (Controller.getInstance().getDeviceSpecificConfig().isUseNumericInputForAccountCode())
      {
         codeText.setInputType( InputType.TYPE_CLASS_NUMBER );
      }

      ((AccountSelectionFragment) getParentFragment()).hideEnterCodeOption();

      // The parent is cast without a check, so this fragment fails if it is placed anywhere other
      // than inside AccountSelectionFragment.
      return currentView;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Focus and the keyboard are requested on every resume, so the user can type the code right
      // away.
      tryToSetFocus( codeText );
   }

   private void tryToSetFocus( EditText editText )
   {
      if (editText != null)
      {
         editText.requestFocus();
         showKeyboard();
      }
   }

   void onCheckCodeTaskStarted()
   {
      showProgressSpinnerScreen();
   }

   void onCheckCodeTaskCompleted( SharedAccount remoteAccount )
   {
      hideProgressSpinnerScreen();

      // A null result is shown as an invalid code, and an account that was found but is disabled
      // gets its own message.
      if (remoteAccount == null)
      {
         codeInvalidMessage.setText( R.string.codeInvalid );
         codeInvalidMessage.setVisibility( View.VISIBLE );
      }
      else if (!remoteAccount.enabled)
      {
         codeInvalidMessage.setText( R.string.accountDisabled );
         codeInvalidMessage.setVisibility( View.VISIBLE );
      }
      else
      {
         ((AccountSelectionFragment) getParentFragment()).onAccountSelected( new Account(remoteAccount) );
      }
   }
}
