/*
 * Runs a server connection attempt for ConnectingFragment and shows its progress on screen.
 * doInBackground hands this task to ServerConnector.connect as the ConnectionView, and the
 * connector reports back through the callback methods. Most callbacks turn a status or error into
 * text and pass it to publishProgress, which AsyncTask delivers to onProgressUpdate on the UI
 * thread for display; the rest call the fragment directly. Once the task is cancelled,
 * shouldAttemptConnection answers false and the direct fragment calls are skipped.
 */
package com.brarorex.android.init;

import com.brarorex.android.R;
import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.connection.ConnectionView;
import com.brarorex.device.connection.ServerConnector;
import com.brarorex.device.connection.UnknownCertificate;

class ServerConnectionTask extends BaseAsyncTask<Void,String,Void> implements ConnectionView {

    private final ConnectingFragment fragment;
    /**
     * Each task creates its own connector, and only doInBackground uses it.
     */
    private final ServerConnector serverConnector = new ServerConnector();

    ServerConnectionTask(ConnectingFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void ... voids) {
        serverConnector.connect(this);
        return null;
    }

    @Override
    protected void onProgressUpdate(String ... progress) {
        // Every publishProgress call in this class passes exactly one string, so only the first
        // element is read.
        fragment.displayProgress(progress[0]);
    }

    @Override
    public void enableRetry(){
        // AsyncTask already drops publishProgress once the task is cancelled, but direct fragment
        // calls like this one need their own check.
        if (!isCancelled()) {
            fragment.showRetry();
        }
    }

    @Override
    public void updateRetryCount(int retryCount){
        if (!isCancelled()) {
            fragment.updateRetryCount(retryCount);
        }
    }

    @Override
    public boolean shouldAttemptConnection() {
        // Gives the connector a way to see that the task was cancelled.
        return !isCancelled();
    }

    @Override
    public void checkingDeviceConfig() {
        publishProgress(getString(R.string.checkingDeviceConfig));
    }

    @Override
    public void attemptingConnection(String hostname) {
        publishProgress(String.format(getString(R.string.attemptingConnection),hostname));
    }

    @Override
    public void connectionEstablished() {
        // Hides the retry text directly, with no cancellation check, before queueing the success
        // message.
        fragment.hideRetryingText();
        publishProgress(getString(R.string.connectionEstablished));
    }

    @Override
    public void showDuplicateDeviceError(String deviceName) {
        publishProgress(String.format(getString(R.string.duplicateDevice), deviceName));
    }

    @Override
    public void showInvalidDeviceTypeError() {
        publishProgress(getString(R.string.invalidDeviceType));
    }

    @Override
    public void showUnlicensedError() {
        publishProgress(getString(R.string.insufficientLicense));
    }

    @Override
    public void showUnsupportedServerApiVersion() {
        publishProgress(getString(R.string.unsupportedServerApiVersion));
    }

    @Override
    public void retrievingConfiguration() {
        publishProgress(getString(R.string.retrievingConfiguration));
    }

    @Override
    public void showError(String errorMessage) {
        publishProgress(errorMessage);
    }

    @Override
    public void showCannotRegisterDeviceError(String errorMessage) {
        publishProgress(String.format(getString(R.string.cannotRegisterDevice), errorMessage));
    }

    @Override
    public void showEmptyCertificateError() {
        publishProgress(getString(R.string.noCertificateError));
    }

    @Override
    public void showUnknownCertificateError(UnknownCertificate unknownCertificate) {
        if (isCancelled()) {
            return;
        }
        fragment.showUnknownCertificateError(unknownCertificate);
    }

    @Override
    public void showDeviceDisabledMessage() {
        publishProgress(getString(R.string.deviceDisabledMessage));
    }

    @Override
    public void showLoginScreen() {
        if (isCancelled()) {
            return;
        }
        // The activity is kept in a local so the deferred lambda uses the same instance that was
        // null-checked.
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            logger.warn("No main activity to show login fragment");
        } else {
            // The fragment switch is handed to runWhenInForeground instead of being shown at once.
            mainActivity.runWhenInForeground(() -> mainActivity.showFragment(new LoginFragment()));
        }
    }
}
