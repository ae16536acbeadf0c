/*
 * Shows a list of the configured languages and, when one is picked, stores it as the user's locale
 * on a background thread and then leaves the screen. The adapter reports taps through
 * onLanguageSelected, which starts UpdateLocaleTask. That task shows the progress spinner before
 * the work, then hides it and pops the back stack afterwards; if the task is cancelled it only
 * hides the spinner. The static label helper reads the same application locale singleton that the
 * task writes.
 */
package com.brarorex.android.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.android.common.TopLevelContainerFragment;
import com.brarorex.device.init.ApplicationLocale;

import java.util.Locale;

/**
 * Displays available languages.
 */
public class LanguageSelectionFragment extends TopLevelContainerFragment implements OnLanguageSelectListener {

    /**
     * Returns a string representing the currently selected language.
     */
    public static String getLanguageSelectionLabel() {
        Locale locale = ApplicationLocale.getInstance().getLocale();
        // Uses the three-letter ISO 639-2 code, upper-cased with the locale's own casing rules;
        // for example an English locale gives "ENG".
        return locale.getISO3Language().toUpperCase(locale);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_language_selection, container, false);

        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.languageList);
        // The fragment itself receives the selections, and the adapter is given the fragment's
        // single-click checker so rows use the same checker as the rest of the fragment.
        recyclerView.setAdapter(new LanguageViewAdapter(this, getSingleClickChecker()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        return rootView;
    }


    @Override
    public String getTitle() {
        return getString(R.string.languageSelectionTitle);
    }


    @Override
    public void onLanguageSelected(Locale locale) {
        // Runs on the thread pool executor rather than AsyncTask's default serial executor, so the
        // update does not queue behind other tasks in the app.
        new UpdateLocaleTask(locale, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public boolean shouldSkipBackStack() {
        return false;
    }


    /**
     * Static, so it holds no implicit reference to an outer instance; the fragment is passed in
     * explicitly and is also handed to the base task's constructor.
     */
    private static class UpdateLocaleTask extends BaseAsyncTask<Void, Void, Void> {

        private final Locale locale;
        private final LanguageSelectionFragment fragment;

        private UpdateLocaleTask(Locale locale, LanguageSelectionFragment fragment) {
            super(fragment);

            this.locale = locale;
            this.fragment = fragment;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fragment.showProgressSpinnerScreen();
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApplicationLocale.getInstance().setUserLocale(locale);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            fragment.hideProgressSpinnerScreen();
            // The language screen is left only after the locale has been stored; on cancellation
            // the screen stays open with the spinner hidden.
            fragment.popBackStack();
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

            fragment.hideProgressSpinnerScreen();
        }
    }
}
