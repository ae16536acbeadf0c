package com.brarorex.android.common;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brarorex.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide the ability to add/remove a progress overlay view to the window manager. This keeps the spinner visible always (regardless of which Activity is in the foreground)
 * as long as at least one client has requested it be displayed.
 */
public class ProgressOverlay
{
// ------------------------------ FIELDS ------------------------------

    private static final Logger logger = LoggerFactory.getLogger(ProgressOverlay.class);
    /**
     * Hide waits 700 ms so that a display() in that window reuses the overlay instead of removing
     * and re-adding it.
     */
    private static final int HIDE_DELAY_MS = 700;
    /**
     * The window needs a short time after addView to attach, so the callback waits 300 ms.
     */
    private static final int DISPLAY_NOTIFY_DELAY_MILLIS = 300;
    /**
     * The number of clients currently requesting we display the progress overlay e.g. ASynTasks that need to block the user from interacting
     */
    private int clientCount = 0;
    private final Application application;
    /**
     * The view that contains the progress spinner. Only needed so we can remove it. Null if not currently displayed
     */
    private View overlay;

// --------------------------- CONSTRUCTORS ---------------------------

    public ProgressOverlay(Application application)
    {
        this.application = application;
    }

// -------------------------- INSTANCE METHODS --------------------------

    /**
     * Increment the number of clients requesting the progress overlay be displayed. If the progress overlay is not currently displayed then add it
     * to the window manager.
     */
    public void display(ProgressOverlayCallback callback)
    {
        // All state changes are posted to the main looper. clientCount and overlay are therefore
        // only touched on one thread, while display() may be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            clientCount++;
            logger.debug("Client registered. Count={}", clientCount);

            if (overlay != null)
            {
                // Progress overlay is already displayed. Do not add it again
                logger.debug("Progress overlay requested but it is already displayed");
                // When the overlay is already shown, the callback fires without the attach delay.
                invokeOnDisplayCallback(callback);
                return;
            }

            logger.debug("Displaying progress overlay");

            LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
            {
                logger.error("Inflater is null, cannot display overlay");
                // The callback still fires on failure so that callers are not left waiting. The
                // count was already incremented, so a matching hide() is still required.
                invokeOnDisplayCallback(callback);
                return;
            }

            // Instantiate new overlay
            View processSpinnerOverlay = inflater.inflate(R.layout.overlay_progress_spinner, null);
            View header = processSpinnerOverlay.findViewById(R.id.header);
            ImageView headerIconView = processSpinnerOverlay.findViewById(R.id.logo);
            // Consume clicks so the views underneath cannot be interacted with
            processSpinnerOverlay.setOnClickListener(view -> logger.debug("Ignoring click"));

            // Tint the header and logo with the branding colour
            HeaderColorTint.apply(header, headerIconView);

            // Add overlay to window manager
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    0,
                    PixelFormat.TRANSLUCENT);

            // TYPE_SYSTEM_ALERT keeps the overlay above every activity. Flags of 0 leave the
            // window touchable, so it catches taps meant for the views below.
            WindowManager windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                overlay = processSpinnerOverlay;
                windowManager.addView(processSpinnerOverlay, params);
                logger.debug("Overlay view added to WindowManager");

                // Notify callback after a slight delay to allow the view enough time to be attached
                handler.postDelayed(() ->
                {
                    logger.debug("Progress overlay displayed");
                    invokeOnDisplayCallback(callback);
                }, DISPLAY_NOTIFY_DELAY_MILLIS);
            }
            else
            {
                logger.error("WindowManager service is null - cannot add view");
                invokeOnDisplayCallback(callback);
            }
        });
    }

    /**
     * Remove the progress overlay from the window manager. There is a slight delay before this is actually removed in the event display(...) is immediately
     * called again.
     *
     * @param context the context used to get the window manager service
     */
    public void hide(Context context)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() ->
        {
            // Extra hide() calls are ignored here, so clientCount never goes below zero.
            if (clientCount == 0)
            {
                logger.debug("Hide invoked but no clients registered");
                return;
            }

            clientCount--;
            logger.debug("Client unregistered. Count={}", clientCount);

            if (clientCount > 0)
            {
                logger.debug("Hide requested but there are still clients registered");
                return;
            }

            if (overlay == null)
            {
                // Progress overlay is already hidden. Do not remove it (again)
                logger.debug("Overlay is not displayed, no need to hide it");
                return;
            }

            // Removal uses the caller's context, but the view was added through the application's
            // window manager.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                logger.debug("Hiding progress overlay");
                windowManager.removeView(overlay);
            }
            else
            {
                logger.error("WindowManager service is null - cannot remove view");
            }

            // Cleared even when removal failed, so the next display() adds a fresh view.
            overlay = null;
        }, HIDE_DELAY_MS);
    }

    private void invokeOnDisplayCallback(ProgressOverlayCallback callback)
    {
        if (callback != null)
        {
            callback.onDisplay();
        }
    }

// -------------------------- INNER CLASSES --------------------------

    /**
     * Allows for callers of display(..) to be notified when the progress spinner has actually been displayed.
     */
    public interface ProgressOverlayCallback
    {
        /**
         * Called on UI thread after the progress spinner has been displayed
         */
        void onDisplay();
    }
}
