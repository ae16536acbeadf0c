/*
 * Keeps Android's resource locale in line with the locale the app chooses. After a system
 * configuration change the new default locale is recorded as the system locale first; then the app
 * locale is compared with the current resource configuration and, if different, written into both
 * the context's resources and the system resources.
 */
package com.brarorex.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.util.Locales;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleUpdater {

    private static final Logger logger = LoggerFactory.getLogger(LocaleUpdater.class);

    void onConfigurationChanged(Context context) {
        Locale updatedSystemLocale = Locale.getDefault();
        // Recorded before updateAndroidConfig reads the app locale from the same ApplicationLocale
        // instance.
        ApplicationLocale.getInstance().setSystemLocale(updatedSystemLocale);
        updateAndroidConfig(context);
    }

    // Updates the Android resources locale to the app locale if they differ; returns whether it was updated
    boolean updateAndroidConfig(Context context) {
        Locale updatedLocale = ApplicationLocale.getInstance().getLocale();
        Locale configLocale = context.getResources().getConfiguration().locale;
        logger.debug("Checking if android config locale '{}' needs to be updated to app locale '{}'", configLocale, updatedLocale);
        if (!Locales.equals(configLocale, updatedLocale)) {
            updateAndroidConfig(context, updatedLocale);
            return true;
        }
        return false;
    }

    private void updateAndroidConfig(Context context, Locale updatedLocale) {
        logger.debug("Updating android configuration to use locale '{}'", updatedLocale);
        updateConfiguration(context.getResources(), updatedLocale);
        updateConfiguration(Resources.getSystem(), updatedLocale);
    }

    private void updateConfiguration(Resources resources, Locale updatedLocale) {
        // A copy of the current configuration is changed, so other settings such as density are
        // kept and only the locale differs.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(updatedLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

}
