/*
 * Hosts the login screens. It picks a first child screen from the app mode and the enabled
 * authentication settings, swaps child screens into a container, and runs login or
 * card-association tasks when a child or the guest button asks. A card number can arrive either in
 * the activity's intent extras or through initiateCardAuth. After a self-association result, the
 * fragment stays in that mode until endCardSelfAssociationMode is called (the back button does
 * this), so later requests associate the swiped card instead of logging in. Task callbacks hide
 * the spinner and route each result to the next screen or to an error.
 */
package com.brarorex.android.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.auth.pmitc.PmitcLoginFragment;
import com.brarorex.android.common.FragmentUtils;
import com.brarorex.android.common.PostLoginHandler;
import com.brarorex.android.common.StringResolver;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.android.common.TopLevelContainerFragment;
import com.brarorex.device.AppMode;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.auth.AuthenticationResult;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.util.Redact;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Login fragment that hosts various forms of user authentication including card account, user name
 * and PIN, and user ID and PIN.
 */
public class LoginFragment extends TopLevelContainerFragment implements LoginRequestedListener {

    /**
     * Key of the card number both in the activity's intent extras and in bundles built by
     * createCardAuthenticationArguments.
     */
    private static final String CARD_NUMBER_ARG = "cardNumber";
    /**
     * Bundle keys whose values are masked when showFragment logs a child's arguments.
     */
    private static final String[] REDACT_ARGS_KEYS = { "ARG_CARD_NUMBER" };

    /**
     * Set only by "ID" logins; it is passed to every child screen shown afterwards.
     */
    private String userId;
    /**
     * Set by an accepted card swipe and passed to every child screen shown afterwards; association
     * tasks also send it as the card to link.
     */
    private String cardNumber;

    private SystemConfig config;
    /**
     * True from a self-association result until endCardSelfAssociationMode runs. While it is set,
     * loginRequested starts an association instead of a login, and card swipes are ignored.
     */
    private boolean inCardSelfAssociationMode;

    private View cardSwipeEnabledIndicator;
    private TextView guestAccessButton;


    public static Bundle createCardAuthenticationArguments(String cardNumber) {
        Bundle bundle = new Bundle();
        bundle.putString(CARD_NUMBER_ARG, cardNumber);
        return bundle;
    }


    @Override
    public boolean shouldShowLanguageSelection() {
        SystemConfig systemConfig = SystemConfig.getInstance();
        // If the flag is enabled but the locale list is empty, the option is still hidden, because
        // the list would have no rows.
        return systemConfig.isLanguageSelectionEnabled() && !systemConfig.getLanguageSelectionLocales().isEmpty();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth_login,
                                         container,
                                         false /* attachToRoot */);

        cardSwipeEnabledIndicator = rootView.findViewById(R.id.cardSwipeEnabledIndicator);
        guestAccessButton = (TextView) rootView.findViewById(R.id.guestAccessButton);
        // Both helpers use guestAccessButton, so they must run after it has been looked up.
        setGuestAccessLabel();
        setGuestAccessOnClickListener();

        // config must be assigned before setInitialScreen, because getInitialFragment reads it.
        config = SystemConfig.getInstance();
        setInitialScreen();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        Controller.getInstance().issueAwaitingLoginStatusUpdate();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Handles a card number delivered in the launching intent. initiateCardAuth removes that
        // extra, so the same swipe is not replayed when the fragment is created again from the
        // same intent.
        Bundle cardAuthArguments = getCardAuthArguments();
        if (cardAuthArguments != null && cardAuthArguments.containsKey(CARD_NUMBER_ARG)) {
            initiateCardAuth(cardAuthArguments.getString(CARD_NUMBER_ARG));
        }
    }


    private void setGuestAccessLabel() {
        String guestAccessLabel = Controller.getInstance().getDeviceSpecificConfig().getGuestAccessLabel();
        if (StringUtils.isNotBlank(guestAccessLabel)) {
            guestAccessButton.setText(guestAccessLabel);
        }
    }


    private void setGuestAccessOnClickListener() {
        guestAccessButton.setOnClickListener(v -> {
            logger.debug("Guest access button pressed");

            BaseAuthFragment activeFragment = (BaseAuthFragment) getActiveFragment();
            // Requires an active child screen whose single-click check passes; when no child is
            // shown, the tap is ignored.
            if (activeFragment != null && activeFragment.getSingleClickChecker().check()) {
                // A failed AUTO_LOGIN result leads to restartDueToError rather than an inline
                // login error (see onUserLoginTaskCompleted).
                loginRequested("AUTO_LOGIN", null, null);
            }
        });
    }


    private void setInitialScreen() {
        BaseAuthFragment initialFragment = getInitialFragment();
        if (initialFragment != null) {
            showFragment(initialFragment);
        }
        else {
            logger.error("No authentication modes available, cannot log in");
            // With no child screen to show, the user cannot log in at all, so the fragment reports
            // an error instead of leaving the container empty.
            restartDueToError(getString(R.string.error), getString(R.string.errorNoAuthModes));
        }
    }


    /**
     * The order of these checks decides precedence: PMITC mode wins over every setting, then
     * anonymous auth. The card-only screen applies only when swipe is on and both ID and name are
     * off. ID plus name gives the chooser, then either one alone gives its own screen. Example:
     * swipe on with ID on gives UserIdFragment, not CardFragment. With everything off, the result
     * is null.
     */
    private BaseAuthFragment getInitialFragment() {
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            return new PmitcLoginFragment();
        }
        else if (config.isAnonymousAuthEnabled()) {
            return new AnonymousFragment();
        }
        else if (config.isSwipeCardAuthEnabled() &&
                !config.isUserIdAuthEnabled() &&
                !config.isUserNameAuthEnabled()) {
            return new CardFragment();
        }
        else if (config.isUserIdAuthEnabled() && config.isUserNameAuthEnabled()) {
            return new ChooserFragment();
        }
        else if (config.isUserIdAuthEnabled()) {
            return new UserIdFragment();
        }
        else if (config.isUserNameAuthEnabled()) {
            return new UsernameFragment();
        }
        return null;
    }


    void showFragment(BaseAuthFragment fragment) {
        // Every child gets a fresh bundle holding the current userId and cardNumber, either of
        // which may be null.
        Bundle args = new Bundle();
        args.putString("ARG_USER_ID", userId);
        args.putString("ARG_CARD_NUMBER", cardNumber);
        fragment.setArguments(args);

        logger.debug("-> {} ({})", fragment.getIdentifier(), Redact.redactBundle(args, REDACT_ARGS_KEYS));

        // Deferred until the fragment is in the foreground; the last argument is true when a child
        // screen is already being shown.
        runWhenInForeground(() -> FragmentUtils.performFragmentTransaction(R.id.screenModeSwitcher,
                                                                           fragment,
                                                                           getChildFragmentManager(),
                                                                           getActiveFragment() != null));
    }


    public boolean isInCardSelfAssociationMode() {
        return inCardSelfAssociationMode;
    }

    public void endCardSelfAssociationMode() {
        inCardSelfAssociationMode = false;
    }


    /**
     * Performs authentication using the provided card number.
     * <p/>
     * Card swipes are ignored whilst self association is in progress and the user is prompted for
     * their credentials.
     *
     * @param cardNumber The card number extracted from the card.
     */
    public void initiateCardAuth(String cardNumber) {
        // Cleared first, so the intent extra is consumed even when the swipe is then rejected.
        clearCardAuthenticationArguments();

        if (TextUtils.isEmpty(cardNumber)) {
            logger.error("Card was swiped but card number does not exist");
            return;
        }

        if (inCardSelfAssociationMode) {
            logger.debug("Ignoring card swipe as we are already in self association mode");
            return;
        }

        this.cardNumber = cardNumber;
        // Posted to the UI thread because loginRequested hides the keyboard, clears focus and
        // shows the spinner. Card logins send an empty PIN; a PIN-required result then leads to
        // CardPinFragment.
        runOnUiThread(() -> loginRequested("CARD", cardNumber, ""));
    }


    @Nullable
    private Bundle getCardAuthArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }

        return intent.getExtras();
    }


    private void clearCardAuthenticationArguments() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.removeExtra(CARD_NUMBER_ARG);
        }
    }


    @Override
    public void loginRequested(String loginType, String cardNumber, String pin) {
        hideKeyboard();

        // For "ID" logins the second argument is the user ID. It is kept so that later screens,
        // such as SetPinFragment, receive it.
        if (loginType.equals("ID")) {
            userId = cardNumber;
        }

        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }

        onUserLoginTaskStarted();
        // In association mode, the typed credential and PIN are sent together with the card number
        // stored from the earlier swipe.
        if (inCardSelfAssociationMode) {
            AssociateCardTask associateCard =
                    new AssociateCardTask(this, cardNumber, pin, this.cardNumber);

            associateCard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            UserLoginTask userLogin = new UserLoginTask(this, loginType, cardNumber, pin);
            userLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    public void setSwipeCardIndicatorVisibility(boolean visible) {
        if (cardSwipeEnabledIndicator != null) {
            // The indicator is null before onCreateView has run; in that case the call does
            // nothing.
            cardSwipeEnabledIndicator.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }


    public void setGuestAccessVisibility(boolean visible) {
        guestAccessButton.setVisibility(visible? View.VISIBLE : View.GONE);
    }


    private void displayNumberOfReleasedJobs() {
        int numberOfJobs = ClientGlobal.getInstance().getAutoReleasedJobs();
        // A count of zero or less shows no toast. Otherwise the plural resource picks its form
        // from the count and also formats it; for example 3 fills the message with 3.
        if (numberOfJobs > 0) {
            String resultQuantityString = getResources().getQuantityString(
                    R.plurals.printJobsReleased, numberOfJobs, numberOfJobs);
            ToastWrapper.show(getActivity(), resultQuantityString);
        }
    }


    @Override
    protected boolean onBackPressed() {
        // Back always ends self-association mode before the normal back handling.
        endCardSelfAssociationMode();
        return super.onBackPressed();
    }


    @Override
    public boolean shouldShowAppVersion() {
        return true;
    }


    @Override
    public boolean shouldShowConfigButton() {
        return Controller.getInstance().getAppMode() == AppMode.MF;
    }


    /**
     * Determines whether the UI is "dirty". That is, not yet in the initial landing page state.
     */
    public boolean isDirty() {
        if (inCardSelfAssociationMode) {
            // User is in the middle of self association
            return true;
        }

        BaseAuthFragment fragment = (BaseAuthFragment) getActiveFragment();

        boolean initialFragmentDisplayed = isInitialFragmentDisplayed(fragment);
        // Dirty when the shown child is not of the initial screen's type, or when it is but
        // reports its own dirty state. isInitialFragmentDisplayed returns false for null, so
        // fragment.isDirty() is only reached with a non-null fragment.
        boolean comment = !initialFragmentDisplayed || fragment.isDirty();
        return comment;
    }


    private boolean isInitialFragmentDisplayed(Fragment fragment) {
        if (fragment == null) {
            logger.debug("Dirty state: active fragment not set");
            return false;
        }

        Class<? extends Fragment> fragmentType = fragment.getClass();
        // Builds a new initial fragment only to compare its class with the class of the one being
        // shown.
        if (!fragmentType.isInstance(getInitialFragment())) {
            logger.debug("Dirty state: fragment {} is not initial fragment", fragmentType.getSimpleName());
            return false;
        }

        return true;
    }


    private void onUserLoginTaskStarted() {
        showProgressSpinnerScreen();
    }


    void onUserLoginTaskCancelled() {
        hideProgressSpinnerScreen();
    }


    /**
     * Called when the login request has finished processing. Decides how the result should be
     * interpreted, namely if the login was successful or an error occurred.
     *
     * @param loginType     The type of login that was requested.
     * @param loginResult   The authentication result.
     */
    void onUserLoginTaskCompleted(String loginType, AuthenticationResult loginResult) {
        hideProgressSpinnerScreen();

        // The flags are checked in this order, so a result with several flags set takes the first
        // matching branch.
        if (loginResult.isSuccessful()) {
            runWhenInForeground(this::loginComplete);
        }
        else if (loginResult.isPinRequired()) {
            // Only card logins have a PIN screen to move to; for other login types, a PIN-required
            // error is shown on the current screen.
            if (loginType.equals("CARD")) {
                showFragment(new CardPinFragment());
            }
            else {
                showLoginError(getString(R.string.pinRequired));
            }
        }
        else if (loginResult.isSelfAssociationRequired()) {
            inCardSelfAssociationMode = true;
            showSelfAssociationFragment();
        }
        else if (loginResult.isNewPinRequired()) {
            showFragment(new SetPinFragment());
        }
        else if(loginResult.isFail() && loginType.equals("AUTO_LOGIN")) {
            restartDueToError(getString(R.string.error), getString(R.string.configurationOutOfDateError));
        }
        else {
            showLoginError(getErrorMessage(loginResult, loginType));
        }

        // Cleared on every result, including errors, after the screen change or error display has
        // been requested.
        AuthenticationController.getInstance().setLoginInProgress(false);
    }


    private void showSelfAssociationFragment() {
        // The cast relies on getInitialFragment having shown PmitcLoginFragment in PMITC mode;
        // that screen shows the association prompt itself. In other modes, the username screen
        // collects the credentials.
        if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
            ((PmitcLoginFragment)getActiveFragment()).displayCardAssociation(cardNumber);
        }
        else {
            showFragment(new UsernameFragment());
        }
    }


    private String getErrorMessage(AuthenticationResult loginResult, String loginType) {
        String errorMessage;
        // Example: a fail result for a "CARD" login skips the invalid-credentials text and falls
        // through to the generic message, followed by the result's own message if it has one.
        if (loginResult.isDenied()) {
            errorMessage = getString(R.string.accessDenied);
        }
        else if (loginResult.isFail() && !"CARD".equals(loginType)) {
            errorMessage = StringResolver.get(R.string.invalidCredentials, getContext());
        }
        else {
            logger.debug("Unexpected authentication status: {}", loginResult.getAuthenticationStatusName());

            errorMessage = getString(R.string.unknownAuthenticationError);
            if (loginResult.hasMessage()) {
                errorMessage += " " + loginResult.getMessage();
            }
        }
        return errorMessage;
    }


    /**
     * Shows an error message to the user.
     *
     * @param message       The error message.
     */
    public void showLoginError(String message) {
        Fragment activeFragment = getActiveFragment();
        // The message is dropped when the active child is not a BaseAuthFragment, including when
        // no child is shown.
        if (activeFragment instanceof BaseAuthFragment) {
            ((BaseAuthFragment)activeFragment).showLoginError(message);
        }
    }


    /**
     * Called after the login has been a success.
     */
    private void loginComplete() {
        displayNumberOfReleasedJobs();
        PostLoginHandler.handle(this);
    }


    void onCardAssociated() {
        hideProgressSpinnerScreen();
        showFragment(new SelfAssociatedFragment());
    }


    void onCardAssociationShowErrorMSG(String errorMessage) {
        hideProgressSpinnerScreen();
        showLoginError(errorMessage);
        // User still in self association mode
    }


    void onCardAssociationInvalidCredentials() {
        onCardAssociationShowErrorMSG(getString(R.string.invalidCredentials));
    }


    void onAssociateCardTaskCancelled() {
        hideProgressSpinnerScreen();
        // Unlike onCardAssociationShowErrorMSG, this also clears the controller's
        // login-in-progress flag.
        AuthenticationController.getInstance().setLoginInProgress(false);
    }
}
