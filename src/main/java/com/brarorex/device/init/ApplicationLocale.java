/*
 * Keeps one process-wide choice of locale, taken from the user, admin and device system settings
 * in that order of precedence, with the JVM default as the last fallback. Each setter stores its
 * value and calls applyLocale. That method compares the chosen locale with the JVM default and
 * acts only when they differ. It then sends the locale to the Controller on a background thread,
 * updates the message config in PMITC mode, replaces the JVM default and notifies the single
 * registered observer.
 */
package com.brarorex.device.init;

import android.content.res.Resources;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.util.Locales;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationLocale {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationLocale.class);
    /**
     * Created lazily in getInstance, which holds the class lock so concurrent first calls still
     * build only one instance.
     */
    private static ApplicationLocale instance;
    /**
     * Holds at most one observer: setting replaces any earlier one, and clearing succeeds only for
     * the exact reference still stored.
     */
    private final AtomicReference<LocaleObserver> localeObserver = new AtomicReference<LocaleObserver>();
    private Locale adminLocale;
    /**
     * Captured from the JVM default when the singleton is built, so getLocale falls through to
     * Locale.getDefault only after setSystemLocale(null).
     */
    private Locale systemLocale = Locale.getDefault();
    /**
     * Highest precedence; null means the user made no choice, letting the admin or system locale
     * win.
     */
    @Nullable
    private Locale userLocale = null;

    private ApplicationLocale() {
    }

    public static synchronized ApplicationLocale getInstance() {
        if (instance == null)
            instance = new ApplicationLocale();
        return instance;
    }

    @Nullable
    public synchronized Locale getUserLocale() {
        return userLocale;
    }

    public void setLocaleObserver(LocaleObserver observer) {
        localeObserver.set(observer);
    }

    /**
     * Compares by reference, so an old owner clearing itself after a newer observer registered
     * leaves the newer one in place.
     */
    public void clearLocaleObserver(LocaleObserver observer) {
        if (localeObserver.compareAndSet(observer, null))
            logger.debug("Locale observer cleared");
        else
            logger.debug("Locale observer not cleared - unexpected observer {}", observer);
    }

    public void setSystemLocale(Locale systemLocale) {
        logger.debug("System locale set to '{}'", systemLocale);
        this.systemLocale = systemLocale;
        applyLocale();
    }

    /**
     * Returns true only when the effective locale differed from the JVM default locale and
     * was therefore applied.
     */
    public boolean setUserLocale(Locale userLocale) {
        logger.debug("User locale set to '{}'", userLocale);
        // Passing null removes the user override, so the same apply step falls back to the admin
        // or system locale.
        this.userLocale = userLocale;
        return applyLocale();
    }

    void setAdminLocale(Locale adminLocale) {
        logger.debug("Admin locale set to '{}'", adminLocale);
        this.adminLocale = adminLocale;
        applyLocale();
    }

    /**
     * Example: user null, admin fr_FR, system en_US gives fr_FR; setting the user locale to de_DE
     * then gives de_DE.
     */
    public synchronized Locale getLocale() {
        //Order of precedence: user, admin, device system, JVM system
        if (userLocale != null)
            return userLocale;
        if (adminLocale != null)
            return adminLocale;
        if (systemLocale != null)
            return systemLocale;
        return Locale.getDefault();
    }

    public String toString() {
        return new ToStringBuilder(this)
                .append("userLocale", userLocale)
                .append("adminLocale", adminLocale)
                .append("systemLocale", systemLocale)
                .toString();
    }

    private boolean applyLocale() {
        logger.debug("Applying locale from state = {}", this);

        Locale localeToUse = getLocale();
        // The change check compares against the JVM default locale. currentLocale
        // is only logged.
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        Locale oldCurrentLocale = Locale.getDefault();
        logger.debug("Locales localeToUse = {} currentLocale = {} oldCurrentLocale = {}", localeToUse, currentLocale, oldCurrentLocale);

        // Example: the JVM default is already de_DE and the user picks de_DE, so this is false and
        // no server update or observer call happens.
        boolean localeChanged = !Locales.equals(localeToUse, oldCurrentLocale);
        if (localeChanged) {
            logger.debug("Setting application locale to '{}'", localeToUse);
            // The server update runs before setDefault and the observer call runs after it, so any
            // Locale.getDefault call made inside the observer already sees the new locale.
            syncLocaleWithServer(localeToUse);
            Locale.setDefault(localeToUse);
            notifyObserverOfLocaleChange();
        } else {
            logger.debug("Application locale to use already matches JVM locale");
        }
        return localeChanged;
    }

    private void syncLocaleWithServer(Locale localeToUse) {
        updateDeviceLocaleOnServer(localeToUse);
        updateMessageConfig(localeToUse);
    }

    private void updateDeviceLocaleOnServer(final Locale localeToUse) {
        // Each change starts its own thread so the caller does not wait on the Controller; quick
        // successive changes may reach it in any order.
        new Thread() {
            @Override
            public void run() {
                Controller.getInstance().setUserLocale(localeToUse.toString());
            }
        }.start();
    }

    private void updateMessageConfig(Locale localeToUse) {
        Controller controller = Controller.getInstance();
        // Runs only in PMITC mode and on the caller's thread; any exception is logged and
        // swallowed so setDefault and the observer call still happen.
        if (controller.getAppMode() == AppMode.PMITC)
            try {
                controller.updateMessageConfig(localeToUse.toString());
            } catch (Exception e) {
                logger.error("Unable to update message config", e);
            }
    }

    private void notifyObserverOfLocaleChange() {
        // Reads the reference once so a concurrent clear between the null check and the call
        // cannot leave a null to call on.
        LocaleObserver observer = localeObserver.get();
        if (observer == null)
            logger.debug("No locale observer");
        else
            observer.localeChanged();
    }

}
