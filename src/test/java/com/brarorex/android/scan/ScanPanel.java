package com.brarorex.android.scan;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.RicohApplication;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.apache.commons.lang3.ArrayUtils;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app logged in as a user, with helpers for the scan screens. */
public abstract class ScanPanel extends PanelTest {

    /** A device whose SDK is older than 3.10: scan files are fetched from its web API. */
    public static class OlderDevice extends RicohApplication {
        @Override
        public void onCreate() {
            SdkService.Device device = new SdkService.Device();
            device.smartSdkVersion = "3.00";
            SdkService.start(this, device);
            super.onCreate();
        }
    }

    /** Edits are further pairs of (text, replacement) in the server's data. */
    protected ScanFragment chooseAction(String label, String... edits) throws Exception {
        // Bob's own language is German; the tests read the English texts.
        logIn("bob", "bob-pass", ArrayUtils.addAll(new String[]{"\"defaultLocale\": \"de_DE\"", "\"defaultLocale\": \"en_US\""}, edits));
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.integratedScanningButton));
        return chooseOnScanScreen(label);
    }

    /** Waits for the scan screens and chooses the action there. */
    protected ScanFragment chooseOnScanScreen(String label) {
        ScanFragment scan = waitFor(ScanFragment.class);
        // The device is unlocked for the user's scans, as for other device functions.
        waitUntil(() -> !Controller.getInstance().getPlatform().isDeviceLocked());
        RecyclerView actions = inner(scan, ScanActionsFragment.class).getView().findViewById(R.id.list_scan_actions);
        waitUntil(() -> actions.getChildCount() == 3);
        tap(row(actions, label));
        return scan;
    }

    protected <T extends Fragment> T inner(ScanFragment scan, Class<T> type) {
        waitUntil(() -> type.isInstance(scan.getActiveFragment()) && scan.getActiveFragment().getView() != null);
        return type.cast(scan.getActiveFragment());
    }

    protected void promptForMorePages(ScanDetailsFragment details) {
        CompoundButton prompt = details.getView().findViewById(R.id.promptForMorePagesCheckBox);
        if (!prompt.isChecked()) {
            tap(prompt);
        }
    }

    /** The text box of the action's field at this position on the details screen. */
    protected static EditText textField(ScanDetailsFragment details, int position) {
        return first(((ViewGroup) details.getView().findViewById(R.id.scanDestinationForm)).getChildAt(position));
    }

    private static EditText first(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = first(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of a search-and-select or phone book list that shows the text. */
    protected void pick(int listId, String text) {
        RecyclerView list = find(listId);
        waitUntil(() -> row(list, text) != null);
        tap(row(list, text));
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected static RadioButton radio(Fragment fragment, String label) {
        return (RadioButton) withText(fragment.getView(), label);
    }

    protected static boolean dialogShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Waits until the job has ended with this status at the server and in the app; gives its folder on the server. */
    protected Path finishedJob(String status) throws Exception {
        waitUntil(() -> status.equals(jobStatus()));
        waitUntil(() -> !Controller.getInstance().getScanController().isViewRegistered());
        return onlyJob();
    }

    private String jobStatus() {
        try {
            return JsonParser.parseString(read(onlyJob().resolve("job.json"))).getAsJsonObject().get("status").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    protected Path onlyJob() throws Exception {
        try (Stream<Path> jobs = Files.list(home.resolve("store/scans"))) {
            return jobs.findFirst().get();
        }
    }

    /** The value of the action's field as the server received it, in JSON. */
    protected static String field(String job, String id) {
        for (JsonElement field : JsonParser.parseString(job).getAsJsonObject().getAsJsonArray("fields")) {
            if (field.getAsJsonObject().get("id").getAsString().equals(id)) {
                return field.getAsJsonObject().get("value").toString();
            }
        }
        return null;
    }

    protected static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
