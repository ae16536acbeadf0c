/*
 * Fetches the default device name from the Controller singleton off the main thread, telling the
 * ConfigureFragment when the fetch starts and handing it the name when it is done.
 */
package com.brarorex.android.init;

import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.controller.Controller;

class GetDefaultDeviceNameTask extends BaseAsyncTask<Void,Void,String> {

    private final ConfigureFragment invoker;

    GetDefaultDeviceNameTask(ConfigureFragment invoker) {
        super(invoker);
        this.invoker = invoker;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        invoker.onGetDefaultDeviceNameTaskStarted();
    }

    @Override
    protected String doInBackground(Void ... voids) {
        // Runs on the background thread; the returned name becomes the argument of onPostExecute.
        return Controller.getInstance().getDefaultDeviceName();
    }

    @Override
    protected void onPostExecute(String defaultDeviceName) {
        super.onPostExecute(defaultDeviceName);
        invoker.onGetDefaultDeviceNameTaskCompleted(defaultDeviceName);
    }
}
