/*
 * Brings the app to the foreground, or recreates the main activity, when controller events require
 * it, and tracks foreground state through activity lifecycle callbacks. Every request goes through
 * moveToForeground. When the app is in the background and the controller reports that bringing it
 * forward is unsafe, the request is deferred: any recreate wish is kept in
 * recreateActivityWhenSafe and non-empty extras are cached for 5000 ms.
 * safeToBringToForegroundUpdated then retries with empty extras, which picks up the cached ones.
 * For example, a card swipe made while it is unsafe caches its auth extras; if it becomes safe
 * within 5 s, the relaunch still carries them.
 */
package com.brarorex.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brarorex.android.auth.LoginFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.EventHandler;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EventHandler} implementation that brings the app to the foreground and recreates the
 * main activity when required.
 */
public class ApplicationEventHandler implements EventHandler, Application.ActivityLifecycleCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationEventHandler.class);

    /**
     * Milliseconds to keep cached extras in memory for, after which they are cleared.
     */
    private static final int FOREGROUND_EXTRAS_CACHE_EXPIRY_MS = 5_000;

    /**
     * Static so that isRunningInForeground works without an instance. Set by the resume and pause
     * callbacks of every activity, not only the main activity.
     */
    private static boolean isInForeground = false;
    /**
     * The last handler created, for callers that have no instance.
     */
    @Nullable private static ApplicationEventHandler instance;
    private final Context context;
    /**
     * Holds one copy of deferred extras, or null. It is replaced on each new cache and emptied by
     * launch or by expiry.
     */
    private final AtomicReference<Bundle> cachedForegroundExtras = new AtomicReference<>();
    /**
     * Runs on the main looper. Its only posted callbacks are cache expiries, so removing all of
     * its callbacks cancels any pending expiry.
     */
    private final Handler cachedForegroundExtrasExpiryHandler;
    @Nullable private MainActivity mainActivity;
    /**
     * Set when a recreation was asked for while in the background; consumed in inForeground or by
     * any recreating launch.
     */
    private volatile boolean recreateActivityWhenInForeground;
    private volatile boolean recreateActivityWhenSafe = false;
    /**
     * True only while a request is deferred. safeToBringToForegroundUpdated ignores safety changes
     * when this is false.
     */
    private volatile boolean waitingUntilSafeToBringToForeground = false;

    ApplicationEventHandler(Context context) {
        this.context = context;
        cachedForegroundExtrasExpiryHandler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void foregroundRequired() {
        if (isRunningInForeground()) {
            logger.debug("Not bringing to foreground - already in foreground");
        } else {
            bringToForeground(Bundle.EMPTY);
        }
    }

    @Override
    public void restarted() {
        recreateActivity();
    }

    @Override
    public void cardSwipedToLogin(String cardData) {
        if (!Controller.getInstance().isServerConnectionEstablished()) {
            logger.debug("ignoring card swipe as no server connection exists");
            return;
        }

        MainActivity activity = this.mainActivity;
        if (isRunningInForeground()) {
            logger.debug("Application running in foreground - attempting card authentication");

            if (activity == null) {
                logger.warn("No main activity to determine current fragment");
            } else {
                Fragment currentFragment = activity.getActiveFragment();
                if (currentFragment instanceof LoginFragment) {
                    LoginFragment loginFragment = (LoginFragment) currentFragment;
                    if (!loginFragment.isDirty()) {
                        logger.debug("Delegating to current login fragment to initiate card authentication");
                        loginFragment.initiateCardAuth(cardData);
                        return;
                    } else {
                        logger.debug("Login fragment is in a dirty state, restarting with card auth argument to initiate auth");
                    }
                }
            }
            logger.debug("Current fragment is not login fragment, restarting with card auth argument to initiate auth");
        } else {
            logger.debug("Application running in background, restarting with card auth argument to initiate auth");
        }

        Bundle authExtras = LoginFragment.createCardAuthenticationArguments(cardData);
        moveToForeground(authExtras, true);
    }

    @Override
    public void initialLoginUiRequired() {
        recreateActivity();
    }

    @Override
    public void onInactivityDetectedWithoutLoggedInUser(boolean inRestrictedMode) {
        MainActivity activity = this.mainActivity;
        if (activity != null) {
            // The check runs on the UI thread so that isInitialLoginUiDisplayed reads the
            // activity's state there. Restricted mode forces recreation even when the initial
            // login UI is already shown.
            activity.runOnUiThread(() -> {
                if (inRestrictedMode || !activity.isInitialLoginUiDisplayed()) {
                    initialLoginUiRequired();
                }
            });
        }
    }

    @Override
    public void safeToBringToForegroundUpdated() {
        if (waitingUntilSafeToBringToForeground) {
            moveToForeground(Bundle.EMPTY, recreateActivityWhenSafe);
        }
    }

    /**
     * If the app is currently running in the foreground, the main activity will be immediately
     * recreated. Otherwise the recreate will be performed when the app is next brought to the
     * foreground.
     */
    void recreateActivityWhenInForeground() {
        if (isRunningInForeground()) {
            recreateActivity();
        } else {
            recreateActivityWhenInForeground = true;
        }
    }

    void recreateActivity() {
        moveToForeground(Bundle.EMPTY, true);
    }

    private void bringToForeground(Bundle extras) {
        moveToForeground(extras, false);
    }

    /**
     * Does nothing but log before the application has created its handler.
     */
    public static void bringToForeground(Bundle extras, boolean recreateActivity) {
        ApplicationEventHandler handler = instance;
        if (handler == null) {
            logger.warn("No application event handler to bring to foreground");
        } else {
            handler.moveToForeground(extras, recreateActivity);
        }
    }

    private void moveToForeground(Bundle extras, boolean recreateActivity) {
        // Being in the foreground counts as safe on its own. The controller's safety check matters
        // only when the app is in the background.
        boolean canBringToForeground = isRunningInForeground() || Controller.getInstance().isSafeToBringToForeground();
        waitingUntilSafeToBringToForeground = !canBringToForeground;

        if (!canBringToForeground) {
            // The OR keeps an earlier recreate request. A later non-recreating request cannot
            // downgrade it.
            recreateActivityWhenSafe |= recreateActivity;
            logger.debug("Waiting until safe to bring to foreground, recreateActivityWhenSafe={}", recreateActivityWhenSafe);
            cacheForegroundExtras(extras);
            return;
        }

        Bundle cachedExtras = cachedForegroundExtras.get();

        // Caller extras win when they are non-empty. Only an empty or null request falls back to
        // the cached bundle.
        if (cachedExtras != null && (extras == null || extras.isEmpty())) {
            extras = cachedExtras;
        }

        logger.debug("Bringing to the foreground, recreateActivity={}, extras={}", recreateActivity, extras);

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            logger.error("No launch intent for package {}", packageName);
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // NEW_TASK with CLEAR_TASK discards the existing task so the launch activity starts
            // fresh. SINGLE_TOP reuses the existing top instance, which receives the intent in
            // onNewIntent.
            if (recreateActivity) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            launchIntent.putExtras(extras);

            context.startActivity(launchIntent);

            // A recreation has just been performed, so no recreation is pending any more.
            if (recreateActivity) {
                recreateActivityWhenInForeground = false;
            }
            this.recreateActivityWhenSafe = false;

            // The cached extras have been handed to the launch intent and must not be reused
            clearCachedForegroundExtras();
        }
    }

    private void cacheForegroundExtras(Bundle extras) {
        // Empty bundles are never cached. The old cache is cleared first so that its expiry
        // callback is removed and cannot wipe the new bundle early. The stored value is a new
        // Bundle holding the same mappings.
        if (extras != null && !extras.isEmpty()) {
            clearCachedForegroundExtras();
            cachedForegroundExtras.set(new Bundle(extras));
            logger.debug("Cached foreground extras {} for {} milliseconds", extras, FOREGROUND_EXTRAS_CACHE_EXPIRY_MS);

            cachedForegroundExtrasExpiryHandler.postDelayed(this::clearCachedForegroundExtras, FOREGROUND_EXTRAS_CACHE_EXPIRY_MS);
        }
    }

    private void clearCachedForegroundExtras() {
        // getAndSet makes only one caller see the old bundle, so the callback removal and the log
        // happen once per cached bundle.
        if (cachedForegroundExtras.getAndSet(null) != null) {
            cachedForegroundExtrasExpiryHandler.removeCallbacksAndMessages(null);
            logger.debug("Cleared foreground extras cache");
        }
    }

    @Override
    public void restartRequired(String errorMessage) {
        MainActivity activity = this.mainActivity;
        if (activity == null) {
            logger.warn("No main activity to restart");
        } else {
            activity.restartDueToError(null, errorMessage);
            bringToForeground(Bundle.EMPTY);
        }
    }

    public static boolean isRunningInForeground() {
        return ApplicationEventHandler.isInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        inForeground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        inBackground();
    }

    /**
     * The reference is cleared only if it still points at this activity. If a newer MainActivity
     * was created before the old one is destroyed, the newer reference is kept.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mainActivity == activity) {
            mainActivity = null;
        }
    }

    /**
     * Callback indicating the app has left the foreground and is going to the background.
     */
    private void inBackground() {
        setIsInForeground(false);
    }

    /**
     * Callback indicating the app has returned to the foreground and is no longer in
     * the background.
     */
    private void inForeground() {
        setIsInForeground(true);
        // Once resumed, the app is in the foreground, so any deferred request is dropped. Deferred
        // extras stay cached until they expire, and pending recreations run just below.
        waitingUntilSafeToBringToForeground = false;

        if (isActivityRecreatePending()) {
            logger.debug("Invoking pending activity recreation");
            // Flags are cleared before recreating so that the resume of the new activity does not
            // find them set and recreate again.
            removePendingActivityRecreate();
            recreateActivity();
        }
    }

    private static void setIsInForeground(boolean inForeground) {
        ApplicationEventHandler.isInForeground = inForeground;
    }

    private boolean isActivityRecreatePending() {
        return recreateActivityWhenInForeground || recreateActivityWhenSafe;
    }

    private void removePendingActivityRecreate() {
        recreateActivityWhenInForeground = recreateActivityWhenSafe = false;
    }

    @Nullable
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
