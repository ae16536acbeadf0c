/*
 * Services a screen offers to the AsyncTasks it launches: registering them for cancellation on
 * destroy, reaching the main activity and showing or hiding the progress spinner screen.
 */
package com.brarorex.android.common;

import android.os.AsyncTask;

import javax.annotation.Nullable;

public interface AsyncTaskInvoker {
    void addAsyncTaskToCancelOnDestroy(AsyncTask task);

    @Nullable MainActivity getMainActivity();

    void hideProgressSpinnerScreen();

    void showProgressSpinnerScreen();

    void removeAsyncTaskToCancel(AsyncTask task);
}
