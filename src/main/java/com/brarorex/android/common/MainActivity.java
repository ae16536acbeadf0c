/*
 * Hosts the app's one screen: a header bar, a slide-in side panel and a fragment area where
 * top-level fragments are swapped in. If the controller is not yet initialized, onCreate hands off
 * to the splash activity. Otherwise it builds the view and registers as observer for color, locale
 * and logo changes, and onDestroy clears those registrations. Observer callbacks repost their view
 * work with runOnUiThread. onResume either runs a deferred callback or picks the screen from
 * controller state. A back press goes first to the side panel, then to the visible fragment, then
 * to the back stack, and falls back to the login screen.
 */
package com.brarorex.android.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.auth.LanguageSelectionFragment;
import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.custom.CustomizableLogo;
import com.brarorex.android.init.ConfigureFragment;
import com.brarorex.android.init.ConnectingFragment;
import com.brarorex.android.init.SplashActivity;
import com.brarorex.android.pmitc.LinkingCompleteFragment;
import com.brarorex.android.pmitc.PmitcSetupFragment;
import com.brarorex.android.view.ColorHelper;
import com.brarorex.android.view.OnDialogSingleClickListener;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.android.view.ProgressIndicator;
import com.brarorex.android.view.TintedSpinner;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.init.CustomLogoConfig;
import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.init.LocaleObserver;
import com.brarorex.device.init.SystemConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As the AsyncTaskInvoker, it lets callers register tasks to be cancelled in onDestroy and toggle
 * the full-screen progress spinner.
 */
public class MainActivity extends AppCompatActivity implements AsyncTaskInvoker,
                                                               DeviceSpecificConfig.ColorObserver,
                                                               LocaleObserver,
                                                               CustomLogoConfig.CustomLogoObserver {
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
    public static final int SERVER_QUICK_RESPONSE_MILLIS = 300;

    private TextView headerUsername;
    private TintedSpinner progressSpinner;
    private TextView headerTitle;
    private View sidePanelBlockingUi;
    private ViewGroup sidePanelContent;
    private Button headerLogoutButton;
    private Button languageSelectionButton;
    private Button adminButton;
    private View header;
    private TextView appVersionLabel;
    private CustomizableLogo logo;
    /**
     * Tasks added through addAsyncTaskToCancelOnDestroy stay here until removed; onDestroy cancels
     * whatever is left.
     */
    private final AsyncTasksToCancelHolder asyncTasksToCancel = new AsyncTasksToCancelHolder();
    private ProgressIndicator progressIndicator;
    /**
     * Created lazily by getScreen.
     */
    private Screen screen;
    private final LocaleUpdater localeUpdater = new LocaleUpdater();

    /**
     * Stays false until the first onResume completes. refreshToReflectCurrentState uses it so that
     * only the first resume routes to login or post-login handling.
     */
    private boolean resumeHasRun = false;
    /**
     * Holds at most one pending callback, which the next onResume runs instead of the state
     * refresh.
     */
    private Runnable onResumeCallback;
    /**
     * When null, HeaderColorTint uses its default colors; updateHeaderColor sets or clears the
     * override.
     */
    private Integer headerColorOverride = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips setView and the observer registration, so every view field stays
        // null in this instance.
        if (!Controller.getInstance().isInitialized()) {
            logger.debug("Not initialized - displaying splash activity");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        logger.debug("onCreate: {}", this);

        // The theme must be set before setContentView, or the inflated layout would not pick it
        // up.
        setTheme(((MainApplication)getApplication()).getPaperCutTheme());

        // The app locale is applied to the base context before inflation so that the layout's
        // strings resolve in that language.
        localeUpdater.updateAndroidConfig(getBaseContext());
        setView();

        // Registration happens after setView because each callback touches the bound views.
        Controller.getInstance().getDeviceSpecificConfig().setColorObserver(this);
        ApplicationLocale.getInstance().setLocaleObserver(this);
        CustomLogoConfig.getInstance().setObserver(this);
    }

    /**
     * Inflates the layout and rebinds every view field. applyLocale calls it again, which replaces
     * the whole content view, so listeners, colors, labels and the progress indicator are all
     * rebuilt and any open side panel is discarded.
     */
    private void setView() {
        setContentView(R.layout.activity_main);

        logo = findViewById(R.id.logo);
        header = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);
        headerUsername = findViewById(R.id.headerUserName);
        headerLogoutButton = findViewById(R.id.headerLogoutButton);
        languageSelectionButton = findViewById(R.id.languageSelectionButton);
        adminButton = findViewById(R.id.adminButton);
        appVersionLabel = findViewById(R.id.appVersionLabel);
        progressSpinner = findViewById(R.id.progressSpinner);
        sidePanelBlockingUi = findViewById(R.id.sidePanelBlockingUi);
        sidePanelContent = findViewById(R.id.sidePanelContent);
        progressIndicator = new ProgressIndicator(this.findViewById(R.id.progressSpinnerScreen));

        setLanguageSelectionOnClickListener();
        languageSelectionButton.setText(LanguageSelectionFragment.getLanguageSelectionLabel());

        setColors();

        adminButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Pressed Admin");
                showFragment(new ConfigureFragment());
            }
        });
        headerLogoutButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Pressed Log out");
                logout();
            }
        });

        // The label is the app mode name and the version joined by one space; for example, mode
        // ABC with version 1.0 shows "ABC 1.0".
        String appMode = Controller.getInstance().getAppMode().getName();
        appVersionLabel.setText(String.format("%s %s",
                appMode,
                Controller.getInstance().getVersion()));

        // The underline span covers the admin button's text from the freshly inflated layout, so
        // repeated setView calls don't stack spans.
        addUnderlineToText(adminButton);
        // A tap on the dimmed overlay outside the panel closes the panel.
        sidePanelBlockingUi.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                closeSidePanel();
            }
        });
    }

    /**
     * Stores the configured accent and primary colors in ColorHelper, then derives one foreground
     * color from the primary color for all header text, the button outlines and the globe icon.
     */
    private void setColors() {
        final DeviceSpecificConfig config =
                Controller.getInstance().getDeviceSpecificConfig();
        ColorHelper.setAccentColor(config.getAccentColor(), this);
        ColorHelper.setPrimaryColor(config.getPrimaryColor(), this);

        int foreground = ColorHelper.getForegroundColor(ColorHelper.getPrimaryColor(this));

        if (headerColorOverride != null) {
            HeaderColorTint.apply(this.header, this.logo, this.headerColorOverride);
        } else {
            HeaderColorTint.apply(this.header, this.logo);
        }
        headerTitle.setTextColor(foreground);
        headerUsername.setTextColor(foreground);
        headerLogoutButton.setTextColor(foreground);

        // A single drawable serves as background for both header buttons: a 2-pixel outline with a
        // 2-pixel corner radius in the foreground color.
        GradientDrawable background = new GradientDrawable();
        background.setStroke(2, foreground);
        background.setCornerRadius(2);
        headerLogoutButton.setBackground(background);

        Drawable drawable = getResources().getDrawable(R.drawable.globe);
        // MULTIPLY tints the globe icon toward the foreground color.
        drawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        languageSelectionButton.
                setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        languageSelectionButton.setTextColor(foreground);
        languageSelectionButton.setBackground(background);
        // The spinner uses the accent color, not the foreground color.
        progressSpinner.applyColor(ColorHelper.getAccentColor(this));
    }

    @Override
    public void colorsChanged() {
        logger.debug("Colors changed");
        final MainActivity activity = this;
        // setColors touches views, so the work is posted to the UI thread whatever thread the
        // observer call comes from.
        runOnUiThread(() -> activity.setColors());
    }

    @Override
    public void localeChanged() {
        final MainActivity activity = this;
        runOnUiThread(() -> activity.applyLocale());
    }

    /**
     * Nothing is rebuilt unless updateAndroidConfig reports a real change. When it does, the
     * layout direction follows the new locale (right-to-left for such languages) before the view
     * is re-inflated.
     */
    private void applyLocale() {
        final boolean changed = localeUpdater.updateAndroidConfig(getBaseContext());

        if (changed) {
            logger.debug("Updating view for new locale");
            header.getRootView().
                    setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(
                            ApplicationLocale.getInstance().getLocale()));
            setView();
        }
    }

    /**
     * If the app is in the foreground, the runnable is posted to the UI thread at once. Otherwise
     * it waits for the next onResume. Only one deferred runnable is kept, so a later call replaces
     * an earlier one that has not run yet.
     */
    public void runWhenInForeground(final Runnable runnable) {
        if (ApplicationEventHandler.isRunningInForeground()) {
            logger.debug("Running on resume callback immediately");
            runOnUiThread(runnable);
        } else {
            logger.debug("Delaying on resume callback until app is in the foreground");
            setOnResumeCallback(runnable);
        }
    }

    public void setOnResumeCallback(final Runnable onResumeCallback) {
        this.onResumeCallback = onResumeCallback;
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume: {}", this);
        // The callback is copied to a local variable so that, after it runs, a comparison can tell
        // whether it installed a different one.
        final Runnable callback = this.onResumeCallback;
        if (callback != null) {
            logger.debug("Running delayed on resume callback");
            callback.run();
            // The callback may have registered a replacement, which must be kept
            if (callback == this.onResumeCallback) {
                setOnResumeCallback(null);
            } else {
                logger.debug("OnResume callback has been set to a different one.");
            }
        } else {
            // The state refresh runs only when no deferred callback was pending.
            refreshToReflectCurrentState();
        }
        resumeHasRun = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.debug("onPause: {}", this);
    }

    /**
     * Can be called from any thread, since the dialog is built on the UI thread. A null or empty
     * title falls back to the generic error string. The button reads Logout when a user is logged
     * in and no logout is in progress, otherwise Restart. Either button restarts the controller on
     * a new thread, off the UI thread.
     */
    public void restartDueToError(String title, String message) {
        logger.debug("Displaying restart dialog: {} - {}", title, message);
        final Controller instance = Controller.getInstance();
        runOnUiThread(() ->
                {
                    final boolean showLogout =   ClientGlobal.getInstance().isUserLoggedIn() &&
                                               !instance.isLogoutInProgress();
                    new PaperCutAlertDialogBuilder(this).showAutoDismissModalDialog(
                                            (TextUtils.isEmpty(title)) ? getString(R.string.error) : title,
                                            message,
                                            (showLogout) ? R.string.logout : R.string.restart,
                                            new OnDialogSingleClickListener() {
                                                @Override
                                                public void onDialogSingleClick(DialogInterface dialog, int which) {
                                                    new Thread() {
                                                        public void run() {
                                                            instance.restart();
                                                        }
                                                    }.start();
                                                }
                                            });
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy: {}", this);
        // Pending async tasks are cancelled and all three observer registrations are dropped, so
        // later change notifications don't reach a destroyed activity.
        asyncTasksToCancel.cancel();
        DeviceSpecificConfig securityConfig = Controller.getInstance().getDeviceSpecificConfig();
        // The controller may return no config here, so the unregister step is guarded.
        if (securityConfig != null) {
            securityConfig.clearColorObserver(this);
        }
        CustomLogoConfig.getInstance().clearObserver(this);
        ApplicationLocale.getInstance().clearLocaleObserver(this);
    }


    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Merges the new intent's extras into the current intent, so later getIntent() calls see
        // them; matching keys take the new values.
        if (newIntent.getExtras() != null){
            this.getIntent().putExtras(newIntent.getExtras());
        }
    }

    @Override
    public void addAsyncTaskToCancelOnDestroy(AsyncTask asyncTask) {
        asyncTasksToCancel.add(asyncTask);
    }

    @Override
    public void removeAsyncTaskToCancel(AsyncTask asyncTask) {
        asyncTasksToCancel.remove(asyncTask);
    }

    @Override
    public void showProgressSpinnerScreen() {
        progressIndicator.show();
    }

    @Override
    public void hideProgressSpinnerScreen() {
        progressIndicator.hide();
    }

    /**
     * The fragment replaces whatever is in viewContainer. It joins the back stack unless
     * shouldSkipBackStack returns true.
     */
    public void showFragment(TopLevelFragment fragment) {
        logger.debug("-> {} ({})", fragment.getIdentifier(), fragment.getArguments());
        FragmentUtils.performFragmentTransaction(R.id.viewContainer, fragment, getSupportFragmentManager(), (!fragment.shouldSkipBackStack()));
    }

    public ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    /**
     * Returns the first visible fragment in the manager's list order. Returns null when the list
     * is null or no fragment is visible.
     */
    public Fragment getActiveFragment() {
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();

        if (allFragments == null) {
            return null;
        }

        for (Fragment fragment : allFragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        logger.debug("Back pressed");

        // An open side panel consumes the back press, and the fragments never see it.
        if (isSidePanelOpen()) {
            closeSidePanel();
            return;
        }

        // While the login state must not change, the back press is ignored entirely.
        if (Controller.getInstance().isSafeToChangeUserLoginState()) {

            hideProgressSpinnerScreen();

            // Requires every visible fragment to be a BaseFragment. A fragment returning true from
            // onBackPressed stops the default handling.
            BaseFragment activeFragment = ((BaseFragment)getActiveFragment());
            boolean activeFragmentHandledBackPress =
                    (activeFragment != null) && activeFragment.onBackPressed();

            if (!activeFragmentHandledBackPress) {
                handleBackPressed();
            }
        }
    }

    /**
     * The default handling pops the back stack. If that leaves no visible fragment, the login
     * screen is shown so the container is never left empty.
     */
    private void handleBackPressed() {
        super.onBackPressed();
        if (hasNoScreenToDisplay()) {
            logger.debug("back pressed has resulted in no screen to display - " +
                    "displaying login screen");
            showFragment(new LoginFragment());
        }
    }

    private boolean hasNoScreenToDisplay() {
        return (getActiveFragment() == null);
    }

    /**
     * On small screens the logo shows only while the title is empty, so the two never compete for
     * space. On other screens the logo's visibility is left as it is.
     */
    public void setTitle(String title) {
        headerTitle.setText(title);
        if (getScreen().isSmallScreen()) {
            logo.setVisibility(TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }


    public void setUsername(String headerUserName) {
        headerUsername.setText(headerUserName);
    }

    public void setConfigButtonVisibility(boolean isPresent) {
        this.adminButton.setVisibility((isPresent) ? View.VISIBLE : View.GONE);
    }

    /**
     * The user name and the logout button are always shown or hidden together.
     */
    public void setLogoutVisibility(boolean isPresent) {
        this.headerUsername.setVisibility((isPresent) ? View.VISIBLE : View.GONE);
        this.headerLogoutButton.setVisibility((!isPresent) ? View.GONE : View.VISIBLE);
    }

    public void setLanguageSelectionVisibility(boolean isPresent) {
        this.languageSelectionButton.setVisibility((isPresent) ? View.VISIBLE : View.GONE);
    }

    public void setAppVersionVisibility(boolean isPresent) {
        this.appVersionLabel.setVisibility((isPresent) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLogoChanged() {
        runOnUiThread(logo::update);
    }

    /**
     * True only when the visible fragment is a LoginFragment that is not dirty and the side panel
     * is closed.
     */
    public boolean isInitialLoginUiDisplayed() {
        Fragment activeFragment = getActiveFragment();
        return (activeFragment instanceof LoginFragment) &&
               !((LoginFragment)activeFragment).isDirty() &&
               !isSidePanelOpen();
    }

    /**
     * The branches are checked in priority order, and the first match decides the screen. For
     * example, with a server connection and a logged-in user, the first resume goes to
     * PostLoginHandler and every later resume leaves the screen unchanged.
     */
    private void refreshToReflectCurrentState() {
        Controller instance = Controller.getInstance();
        if (SystemConfig.getInstance().isDisabledByAdmin()) {
            // The panel has been deactivated by the admin
            showFragmentIfNotCurrent(new ConnectingFragment());
        } else if (instance.isMfConnectionSetupRequired()) {
            logger.debug("connection setup required");
            showFragment(new ConfigureFragment());
        } else if (instance.shouldShowPmitcSetupScreen()) {
            showPmitcSetupFragment();
        } else if (!instance.isServerConnectionEstablished()) {
            // No server connection yet, so display the initial connection screen.
            showFragmentIfNotCurrent(new ConnectingFragment());
        } else if ((!resumeHasRun) && (!instance.isUserLoggedIn())) {
            // The app has started up and we are connected to the server. If the user
            // isn't logged in, they should be directed to the login screen
            showFragment(new LoginFragment());
        } else if (resumeHasRun) {
            logger.debug("Not changing screen on resume");
        } else {
            PostLoginHandler.handle(this);
        }
    }

    private void showPmitcSetupFragment() {
        showFragmentIfNotCurrent(new PmitcSetupFragment());
    }

    /**
     * The new fragment is skipped when the active fragment's class is the same as the new
     * fragment's class or a superclass of it, which avoids stacking duplicates on repeated
     * resumes.
     */
    private void showFragmentIfNotCurrent(TopLevelFragment fragment) {
        Fragment activeFragment = getActiveFragment();
        if ((activeFragment == null) ||
            !activeFragment.getClass().isAssignableFrom(fragment.getClass())) {
            showFragment(fragment);
        }
    }

    private void setLanguageSelectionOnClickListener() {
        languageSelectionButton.setOnClickListener((v) -> {
            logger.debug("Language selection button pressed");
            showFragment(new LanguageSelectionFragment());
        });
    }

    /**
     * logoutUser runs on a new thread to keep it off the UI thread.
     */
    public void logout() {
        new Thread() {
            public void run() {
                Controller.getInstance().logoutUser();
            }
        }.start();
    }

    /**
     * The span covers the whole text, from index 0 to its length.
     */
    private void addUnderlineToText(TextView textView) {
        SpannableString result = new SpannableString(textView.getText());
        result.setSpan(new UnderlineSpan(), 0, result.length(), 0);
        textView.setText(result);
    }

    /**
     * Synchronized so that concurrent callers create only one Screen, built from the application
     * context.
     */
    public synchronized Screen getScreen() {
        if (this.screen == null) {
            this.screen = new Screen(getApplicationContext());
        }
        return screen;
    }

    public void recreateActivity() {
        ((MainApplication) getApplication()).recreateActivity();
    }

    /**
     * The full-screen spinner shows while the locale updater runs on AsyncTask's shared executor,
     * off the UI thread. The finally block hides the spinner even if the update throws. In that
     * case the exception propagates and the recreate step is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logger.debug("Configuration changed: {}", newConfig);
        showProgressSpinnerScreen();
        AsyncTask.execute(() -> {
            try {
                localeUpdater.onConfigurationChanged(getApplicationContext());
            } finally {
                runOnUiThread(this::hideProgressSpinnerScreen);
            }

            // Only recreate the activity when no user is logged in.
            if (!Controller.getInstance().isUserLoggedIn()) {
                ((MainApplication) getApplication()).recreateActivityWhenInForeground();
            }
        });
    }

    void updateToolbar(boolean present) {
        this.header.setVisibility((present) ? View.VISIBLE : View.GONE);
    }

    /**
     * The slide-in animation plays only when the panel was closed. The content is always replaced,
     * so calling this while the panel is open swaps its content without animating.
     */
    public void displaySidePanel(View contentView) {
        if (sidePanelBlockingUi.getVisibility() != View.VISIBLE) {
            sidePanelBlockingUi.setVisibility(View.VISIBLE);
            sidePanelContent.startAnimation(AnimationUtils.makeInAnimation(this, false));
        }

        sidePanelContent.removeAllViews();
        sidePanelContent.addView(contentView);
    }

    /**
     * The overlay and content stay in place until the slide-out animation ends, so isSidePanelOpen
     * keeps returning true during the animation.
     */
    public void closeSidePanel() {
        if (sidePanelBlockingUi.getVisibility() == View.GONE) {
            // It is already closed
            return;
        }
        Animation backOutAnimation = AnimationUtils.makeOutAnimation(this, true);
        backOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                sidePanelBlockingUi.setVisibility(View.GONE);
                sidePanelContent.removeAllViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        sidePanelContent.startAnimation(backOutAnimation);
    }

    private boolean isSidePanelOpen() {
        return sidePanelBlockingUi.getVisibility() == View.VISIBLE;
    }

    /**
     * Passing null drops the override, so HeaderColorTint returns to its default colors on the
     * next setColors.
     */
    public void updateHeaderColor(Integer headerColor) {
        headerColorOverride = headerColor;
        colorsChanged();
    }

    @Override
    public MainActivity getMainActivity() {
        return this;
    }

    /**
     * Removes the given fragment and then shows the linking-complete screen. Deferring both until
     * the app is in the foreground keeps these fragment transactions from running while the
     * activity is stopped.
     */
    public void showLinkCompleteFragment(Fragment pmitcSetupFragment) {
        runWhenInForeground(() -> {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(pmitcSetupFragment)
                    .commit();
            showFragment(new LinkingCompleteFragment());
        });
    }

}
