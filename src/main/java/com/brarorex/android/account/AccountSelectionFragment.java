/*
 * Lets the logged-in user pick which account to charge: a personal account through a sidebar
 * button, or a shared account chosen from a list or entered as a code, each shown as a child
 * fragment in the view container. Which options appear comes from the logged-in UserDetails flags.
 * Every pick goes through onAccountSelected: a personal account goes straight to
 * onAccountOptionsSet, while a shared one is fetched by GetSharedAccountTask behind a progress
 * spinner. The fetched account may then go to AccountOptionsFragment first. onAccountOptionsSet
 * hands the final choice to the listener given through setAccountSelectedListener, which must be
 * set before a pick, or the choice is only logged.
 */
package com.brarorex.android.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.account.code.EnterCodeFragment;
import com.brarorex.android.account.list.AccountListFragment;
import com.brarorex.android.account.list.GetSharedAccountTask;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.common.TopLevelContainerFragment;
import com.brarorex.android.view.ColorHelper;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.account.SharedAccount;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.UserDetails;

public class AccountSelectionFragment extends TopLevelContainerFragment implements OnAccountSelectedListener, GetSharedAccountTask.GetSharedAccountTaskInvoker
{
   /**
    * Argument key whose string value, when present, replaces the default title returned by
    * getTitle.
    */
   public static final String CUSTOM_TITLE = "customTitle";

   private TextView personalAccountButton;
   private TextView enterCodeButton;
   private View optionSidebar;
   /**
    * Receives the final account, comment and invoice choice; it stays null until
    * setAccountSelectedListener is called.
    */
   private AccountSelectedListener accountSelectedListener;

   @Override
   public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View currentView = inflater.inflate( R.layout.fragment_account, container, false );

      personalAccountButton = (TextView) currentView.findViewById( R.id.personalAccountButton );
      enterCodeButton = (TextView) currentView.findViewById( R.id.enterCodeButton );
      optionSidebar = currentView.findViewById( R.id.optionSidebar );

      ColorHelper.applyDarkAccentColor( personalAccountButton );
      ColorHelper.applyDarkAccentColor( enterCodeButton );

      setupPersonalAccountButtonListener();
      setupEnterCodeButtonListener();

      // Button visibility is set before the initial child is shown, because an EnterCodeFragment
      // shown as the child hides the code button again when its own view is created.
      setOptionsVisibility();
      // The initial screen is shown only when no child was pushed on the back stack, so recreating
      // the view does not replace a pushed child with it.
      if (getChildFragmentManager().getBackStackEntryCount() == 0)
      {
         setInitialSelectionMode();
      }

      return currentView;
   }

   /**
    * The personal button builds an Account from the context and sends it through the same
    * onAccountSelected path as list and code picks.
    */
   private void setupPersonalAccountButtonListener()
   {
      personalAccountButton.setOnClickListener( new OnViewSingleClickListener( getSingleClickChecker() )
      {
         @Override
         public void onViewSingleClick( View v )
         {
            onAccountSelected( new Account( getContext()));
         }
      } );
   }

   private void setupEnterCodeButtonListener()
   {
      enterCodeButton.setOnClickListener( new OnViewSingleClickListener( getSingleClickChecker() )
      {
         @Override
         public void onViewSingleClick( View v )
         {
            // The code screen is pushed with a back-stack entry, so Back returns to the child that
            // was shown before it.
            showFragment( new EnterCodeFragment(), true );
         }
      } );
   }

   /**
    * Picks the first child screen: the shared account list takes priority over code entry, and if
    * the user may do neither, the container is left empty.
    */
   private void setInitialSelectionMode()
   {
      UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
      if (userDetails.canChargeSharedFromList)
      {
         // Initial children get no back-stack entry, which keeps the count at zero and lets the
         // check in onCreateView tell whether a pushed child exists.
         showFragment( new AccountListFragment(), false );
      }
      else
      {
         if (userDetails.canChargeSharedWithCode)
         {
            showFragment( new EnterCodeFragment(), false );
         }
      }
   }

   private void showFragment( BaseFragment fragment, boolean addToBackStack )
   {
      // On a null fragment the user sees an error and the flow is restarted rather than left on an
      // empty screen.
      if (fragment == null)
      {
         logger.error( "No account selection mode to show" );
         restartDueToError( getString( R.string.error ), getString( R.string.errorNoAccountSelectionMode ) );
      }
      else
      {
         logger.debug( "-> {}", fragment.getIdentifier() );
         FragmentUtils.performFragmentTransaction( R.id.viewContainer, fragment, getChildFragmentManager(), addToBackStack );
      }
   }

   /**
    * Shows each sidebar button only when the matching UserDetails permission is set, then hides
    * the whole sidebar if neither button is left visible.
    */
   public void setOptionsVisibility()
   {
      UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
      personalAccountButton.setVisibility( userDetails.canChargePersonal ? View.VISIBLE: View.GONE );
      enterCodeButton.setVisibility( userDetails.canChargeSharedWithCode ? View.VISIBLE : View.GONE );
      setSidebarVisibility();
   }

   /**
    * Called by EnterCodeFragment while its view is created, so the button that opens the code
    * screen is not offered while that screen is showing.
    */
   public void hideEnterCodeOption()
   {
      enterCodeButton.setVisibility( View.GONE );
      setSidebarVisibility();
   }

   private void setSidebarVisibility()
   {
      optionSidebar.setVisibility( !(isVisible(personalAccountButton) || isVisible(enterCodeButton)) ? View.GONE : View.VISIBLE );
   }

   private boolean isVisible( View view )
   {
      return view.getVisibility() == View.VISIBLE;
   }

   public void setAccountSelectedListener( AccountSelectedListener accountSelectedListener )
   {
      this.accountSelectedListener = accountSelectedListener;
   }

   @Override
   public void onAccountSelected( Account account )
   {
      hideKeyboard();
      if (account.isPersonalAccount())
      {
         onAccountOptionsSet( account, null, null );
      }
      else
      {
         new GetSharedAccountTask( this, account.getId() )
            .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
         // The spinner stays up until the task reports completion or cancellation, and both
         // callbacks hide it.
         showProgressSpinnerScreen();
      }
   }

   @Override
   public void onGetSharedAccountTaskCompleted( SharedAccount remoteAccount )
   {
      hideProgressSpinnerScreen();
      UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
      Account account = new Account( remoteAccount );
      // Options are asked for only when the user has advanced options and the account itself asks
      // for them; otherwise the account is passed on at once.
      if (userDetails.hasAdvancedAccountOptions && account.shouldPromptForOptions())
      {
         Bundle bundle = AccountOptionsFragment.createBundle( account );
         AccountOptionsFragment fragment = new AccountOptionsFragment();
         fragment.setArguments( bundle );
         // This fragment is the options screen's listener, so its result returns through
         // onAccountOptionsSet.
         fragment.setListener(this);
         showFragment( fragment );
      }
      else
      {
         logger.info( "No options for user to provide for shared account: {}", account );
         // Without a prompt the comment is always null, and invoiceSelected is null unless the
         // user has advanced options, in which case it takes the account's own invoice setting.
         onAccountOptionsSet( account, null, userDetails.hasAdvancedAccountOptions ? account.isInvoiceSelected() : null );
      }
   }

   @Override
   public void onGetSharedAccountTaskCancelled()
   {
      hideProgressSpinnerScreen();
   }

   @Override
   public void onAccountOptionsSet( Account account, String comment, Boolean invoiceSelected )
   {
      // Without a listener the selection is logged as an error and goes nowhere.
      if (accountSelectedListener != null)
      {
         logger.debug( "Account selected = {} - {}. Comment = {}. Invoiced = {}.", account.getId(), account.getName(), comment, invoiceSelected );
         accountSelectedListener.onAccountSelected( this, account, comment, invoiceSelected );
      }
      else
      {
         logger.error( "Account selected task listener not set" );
      }
   }

   @Override
   public String getTitle()
   {
      String title = getCustomTitle();

      return title != null ? title : getString( R.string.selectSharedAccount );
   }

   @Override
   public boolean shouldSkipBackStack()
   {
      return false;
   }

   private String getCustomTitle()
   {
      Bundle args = getArguments();
      return args != null ? args.getString( CUSTOM_TITLE ) : null;
   }
}
