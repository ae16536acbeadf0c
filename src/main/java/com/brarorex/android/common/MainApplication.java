/*
 * Sets up app-wide state at process start: it tracks activity lifecycles, picks a theme from the
 * app mode, starts asynchronous initialization and launches MainActivity. Subclasses supply the
 * app mode and the platform factory.
 */
package com.brarorex.android.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brarorex.android.R;
import com.brarorex.android.init.InitializeAppTask;
import com.brarorex.device.AppMode;
import com.brarorex.device.PlatformFactory;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MainApplication extends Application {
    private static final Logger logger = LoggerFactory.getLogger(MainApplication.class);
    /**
     * Static so that code without a Context can reach it; it is set at the start of onCreate.
     */
    private static Context context;
    private ApplicationEventHandler applicationEventHandler;
    private int paperCutTheme;

    @Override
    public void onCreate() {
        logger.debug("onCreate");
        super.onCreate();
        context = getApplicationContext();

        // The handler receives every activity's lifecycle callbacks. Recreation requests and
        // getMainActivity are delegated to it.
        applicationEventHandler = new ApplicationEventHandler(getApplicationContext());
        registerActivityLifecycleCallbacks(applicationEventHandler);

        // The chosen theme is stored so that MainActivity can apply it before inflating its
        // layout.
        if (getAppMode() == AppMode.PMITC) {
            paperCutTheme = R.style.Theme_Pmitc;
        } else {
            paperCutTheme = R.style.Theme_PaperCut;
        }
        setTheme(paperCutTheme);

        initialize();
        autoStartActivity();
    }

    protected abstract AppMode getAppMode();

    public void recreateActivity() {
        if (applicationEventHandler != null) {
            applicationEventHandler.recreateActivity();
        } else {
            logger.warn("Can't recreate activity as application event handler has not been set");
        }
    }

    public void recreateActivityWhenInForeground() {
        if (applicationEventHandler != null) {
            applicationEventHandler.recreateActivityWhenInForeground();
        } else {
            logger.warn("Can't recreate activity when in foreground as application event " +
                        "handler has not been set");
        }
    }

    public int getPaperCutTheme() {
        return paperCutTheme;
    }

    private void autoStartActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required when starting an activity from the application context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void initialize() {
        // Runs on the thread pool, so it can overlap the activity launch that follows in onCreate.
        // Until initialization completes, MainActivity redirects to the splash activity.
        new InitializeAppTask(applicationEventHandler, getPlatformFactory(), getAppMode()).executeOnExecutor
                (AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    public MainActivity getMainActivity() {
        return applicationEventHandler.getMainActivity();
    }

    public abstract PlatformFactory getPlatformFactory();

    /**
     * The application context, or null before onCreate.
     */
    public static Context getContext() {
        return context;
    }
}
