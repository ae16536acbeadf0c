/*
 * Runs a connection test off the UI thread and reports it to the setup fragment. The fragment is
 * told the test started before the background work runs. Afterwards the progress spinner is hidden
 * and the resulting exception, null on success, is handed back. Cancellation gets its own callback
 * instead.
 */
package com.brarorex.android.pmitc;

import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.controller.Controller;

class PmitcConnectionTesterTask extends BaseAsyncTask<Void, Void, Exception> {
    private final PmitcSetupFragment fragment;

    PmitcConnectionTesterTask(PmitcSetupFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment.onConnectionTestStarted();
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        // The tester returns failures instead of throwing them, so the exception arrives in
        // onPostExecute as the task result.
        return Controller.getInstance()
                .getPmitcConnectionTester()
                .test();
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        fragment.hideProgressSpinnerScreen();
        fragment.onConnectionTestComplete(e);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        fragment.onConnectionTestCanceled();
    }
}
