/*
 * Polls in the background, every four seconds, until the device is linked or the task is
 * cancelled. Each round first asks the linking service for a registration token and, once one is
 * available, runs the initial registration. Success ends the task, and onPostExecute then calls
 * LinkingFragment.onLinked. Failures and exceptions just lead to another round, and registration
 * refusals are also reported to the error listeners.
 */
package com.brarorex.android.pmitc;

import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.linking.LinkingService;
import com.brarorex.device.pmitc.registration.RegistrationService;

import java.util.ArrayList;
import java.util.List;

public class LinkPollingTask extends BaseAsyncTask<Void, Void, Boolean> {
    /**
     * The delay comes before every check, including the first, so a token that is available at
     * once is picked up after about 4 seconds.
     */
    private static final int RETRY_LINK_CHECK_MS = 4_000;

    public interface ErrorListener {
        void onError();
    }

    private final List<ErrorListener> errorListeners = new ArrayList<>();
    private final LinkingFragment linkingFragment;

    LinkPollingTask(LinkingFragment linkingFragment) {
        super(linkingFragment);
        this.linkingFragment = linkingFragment;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        logger.debug("Task started");

        Controller controller = Controller.getInstance();

        LinkingService linkingService = controller.getLinkingService();
        RegistrationService registrationService = controller.getRegistrationService();

        while (true) {
            Controller.sleep(RETRY_LINK_CHECK_MS);

            // Cancellation is only seen here, after the sleep, so a task cancelled with
            // cancel(false) exits up to 4 seconds later.
            if (isCancelled()) {
                return false;
            }

            try {
                if (!linkingService.obtainTokenForRegistration()) {
                    continue;
                }
            } catch (Exception e) {
                logger.debug("Failed to get registration token; will retry", e);
                continue;
            }

            try {
                if (!registrationService.initialRegistration()) {
                    // Listeners run on this background thread; LinkingFragment's listener moves
                    // its work to the UI thread.
                    for (ErrorListener errorListener : errorListeners) {
                        errorListener.onError();
                    }
                    continue;
                }
            } catch (Exception e) {
                logger.debug("Failed to bind printer; will retry", e);
                continue;
            }

            // Registration successful so we are now linked.
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean linked) {
        super.onPostExecute(linked);
        // AsyncTask skips onPostExecute for a cancelled task, and the loop returns false only
        // after cancellation, so this branch runs for a completed link.
        if (linked) {
            linkingFragment.onLinked();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        logger.debug("Canceled");
    }

    public void addErrorListener(ErrorListener errorListener) {
        errorListeners.add(errorListener);
    }

    public void removeErrorListener(ErrorListener errorListener) {
        errorListeners.remove(errorListener);
    }
}
