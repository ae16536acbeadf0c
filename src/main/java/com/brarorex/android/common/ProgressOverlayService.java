package com.brarorex.android.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brarorex.android.R;
import com.brarorex.device.util.SimpleLoggerFactory;

import org.slf4j.Logger;

/**
 * Displays a progress spinner overlay.  The overlay can be made visible by toggling the
 * {@link ProgressOverlayService#setVisible(android.content.Context,boolean)} parameter, or by
 * specifying a display time with {@link #displayWithTimeout(android.content.Context, long)}, and then
 * hiding the spinner when that timeout occurs.
 * <p>
 * The "timeout" is passed to the service by using an {@link Intent}.
 * </p>
 */
public class ProgressOverlayService extends Service {

    private static final Logger logger = SimpleLoggerFactory.getLogger(ProgressOverlayService.class);

    private static final String TIMEOUT_EXTRA = "TIMEOUT";
    /**
     * 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /**
     * Stops the service once the display timeout has elapsed
     */
    private Handler timeoutHandler;

    private View overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Displays the progress overlay for the specified length of time
     *
     * @param context       Context used to start the service
     * @param timeoutMillis Length of time to display the progress overlay
     */
    public static void displayWithTimeout(Context context, long timeoutMillis) {
        setVisible(context, true, timeoutMillis);
    }

    /**
     * Sets the visibility of the progress overlay, if true then displays with default timeout
     *
     * @param context   Context used to start or stop the service
     * @param isVisible True to display the spinner, false to hide
     */
    public static void setVisible(Context context, boolean isVisible) {
        // Hiding also goes through here, but only a start reads the timeout. stopService just
        // names the service.
        setVisible(context, isVisible, DEFAULT_TIMEOUT_MS);
    }

    private static void setVisible(Context context, boolean isVisible, long timeoutMillis) {
        if (context == null) {
            logger.warn("Unable to change visibility without a context");
            return;
        }

        // Sends the message to the specified context's progress overlay service
        Intent intent = new Intent(context, ProgressOverlayService.class);
        intent.putExtra(TIMEOUT_EXTRA, timeoutMillis);

        if (isVisible) {
            logger.debug("Showing progress overlay");
            // If the service is already running, onCreate is skipped and onStartCommand restarts
            // the timer.
            context.startService(intent);
        }
        else {
            logger.debug("Hiding progress overlay");
            context.stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Sets up the progress overlay
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated and added once per service instance. It stays on screen until
        // onDestroy removes it.
        overlay = inflater.inflate(R.layout.overlay_progress_spinner, null);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0, //Status bar can still be visible
                PixelFormat.TRANSLUCENT);


        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        wm.addView(overlay, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing the previous start's pending stop ensures only the newest timeout can end the
        // service.
        if (timeoutHandler != null) {
            // Restarts the timeout
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // Sets up the timeout to stop the service (if it hasn't been restarted)
        timeoutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Stopping the service runs onDestroy, which removes the overlay window.
                stopSelf();
                return true;
            }
        });
        timeoutHandler.sendEmptyMessageDelayed(0, getTimeoutMs(intent));

        // The default Service result is START_STICKY, which is why a restart may arrive with a
        // null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private long getTimeoutMs(Intent intent) {
        // A restarted service may be given no intent
        if (intent == null) {
            return DEFAULT_TIMEOUT_MS;
        }
        return intent.getLongExtra(TIMEOUT_EXTRA, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the progress overlay
        if (overlay != null) {
            WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            // The view must be removed through the same WindowManager service it was added with.
            wm.removeView(overlay);
        }

        // Removes any pending timeout
        timeoutHandler.removeCallbacksAndMessages(null);
    }
}
