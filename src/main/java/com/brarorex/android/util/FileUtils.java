/*
 * Returns the absolute path of the application context's internal files directory, looked up again
 * on each call.
 */
package com.brarorex.android.util;

import com.brarorex.android.common.MainApplication;

public final class FileUtils {

    public static String getHomeDirectory() {
        return MainApplication.getContext().getFilesDir().getAbsolutePath();
    }
}
