/*
 * Admin-only form for editing the device name, server hostname and port held in ConnectionConfig.
 * onCreateView wires the views and rewrites the non-admin message when MF connection setup is
 * still required. It also prefills the form, starting GetDefaultDeviceNameTask when no device name
 * is stored; the start and completion hooks lock and unlock the form around it. onResume hides the
 * form from non-admins. Save validates every field, writes and persists the config, and then moves
 * on to ConnectingFragment.
 */
package com.brarorex.android.init;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;

public class ConfigureFragment extends TopLevelFragment {

    private EditText deviceNameText;
    private EditText serverText;
    private EditText portNumberText;
    private View saveConfigurationButton;
    private View notAuthenticatedAsAdminView;
    private View configurationForm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_configure, container, false);

        deviceNameText = (EditText)view.findViewById(R.id.deviceName);
        serverText = (EditText)view.findViewById(R.id.server);
        portNumberText = (EditText)view.findViewById(R.id.portNumber);
        saveConfigurationButton = view.findViewById(R.id.saveConfigurationButton);
        TextView notAuthenticatedAsAdminTitle = (TextView)view.findViewById(R.id.notAuthenticatedAsAdminTitle);
        TextView notAuthenticatedAsAdminText = (TextView)view.findViewById(R.id.notAuthenticatedAsAdminText);
        notAuthenticatedAsAdminView = view.findViewById(R.id.notAuthenticatedAsAdminView);
        configurationForm = view.findViewById(R.id.configurationForm);

        // Names the MF mode in the explanation when the device cannot connect until an admin
        // finishes setup.
        if(Controller.getInstance().isMfConnectionSetupRequired()) {
            String modeDisplay = AppMode.MF.getName();
            notAuthenticatedAsAdminTitle.setText(getString(R.string.adminConfigurationRequiredTitle, modeDisplay));
            notAuthenticatedAsAdminText.setText(getString(R.string.adminSetConfigurationExplanation, modeDisplay));
        }

        saveConfigurationButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                logger.debug("Save button clicked");
                saveConfiguration();
            }
        });

        populateConfigurationValues();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume so the form follows the current user's admin status.
        displayConfigurationIfAllowed();
    }

    /**
     * Determine whether the currently logged-in user has admin privileges and show the configuration form if the user
     * is an admin, display an error otherwise.
     */
    private void displayConfigurationIfAllowed() {

        if (!Controller.getInstance().isUserAdmin()) {
            logger.debug("User is not an administrator");
            showAuthenticationError();
        } else {
            logger.debug("Logged-in user is admin, allowing access to configuration screen");
            showConfigurationForm();
        }
    }

    /**
     * Display the configuration form and hide any error messages
     */
    private void showConfigurationForm() {
        configurationForm.setVisibility(View.VISIBLE);
        notAuthenticatedAsAdminView.setVisibility(View.GONE);
    }

    /**
     * Display an error indicating that the active user is not an administrator and prevent the configuration form from
     * being displayed.
     */
    private void showAuthenticationError() {
        configurationForm.setVisibility(View.GONE);
        notAuthenticatedAsAdminView.setVisibility(View.VISIBLE);
    }

    /**
     * If the device name has not already been set, fetch the default in the background.  Otherwise
     * populate the form with stored values.
     */
    private void populateConfigurationValues() {

        ConnectionConfig connectionConfig = ConnectionConfig.getInstance();

        if (connectionConfig.hasDeviceName()) {
            deviceNameText.setText(connectionConfig.getDeviceName());
        } else {
            // Runs on the thread pool. The form's name field and save button stay disabled between
            // the two hooks below.
            GetDefaultDeviceNameTask task = new GetDefaultDeviceNameTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        serverText.setText(connectionConfig.getServerHostname());
        String portNumber = Integer.toString(connectionConfig.getServerPort());
        // A stored port outside 1 to 65535 leaves the field empty rather than showing it. Example:
        // a stored port of 0 gives "0", which fails validation, so setText(null) shows nothing.
        portNumber = isValidPortNumber(portNumber) ? portNumber : null;
        portNumberText.setText(portNumber);
    }

    private boolean validatePortNumber() {
        String portValue = getTrimmedValue(portNumberText);
        boolean valid = isValidPortNumber(portValue);
        // Passing !valid makes the port error flag follow the result, set when the port is invalid
        // and cleared when it is valid.
        setValidationError(portNumberText, R.string.portNumberInvalidError, !valid);
        return valid;
    }

    private boolean isValidPortNumber(String portNumber) {
        boolean valid = false;

        try {
            // Integer.parseInt also throws NumberFormatException for null or empty input, so those
            // count as invalid. Examples: "8080" is valid; "0", "65536" and "abc" are not.
            int value = Integer.parseInt(portNumber);
            valid = value > 0 && value <= 65535; // cannot create a socket with a port number == 0
        } catch (NumberFormatException e) {
        }

        return valid;
    }

    private boolean isConfigurationValid() {
        // The && chain stops at the first failing check, so later fields are not validated on that
        // save attempt.
        return validateMandatory(deviceNameText, true) && validateMandatory(serverText, true)
                && validateMandatory(portNumberText, true) && validatePortNumber();
    }

    /**
     * Save the configuration, but if the configuration is invalid then do not save it and report the error to the
     * user.
     */
    private void saveConfiguration() {

        if (isConfigurationValid()) {
            // The keyboard is hidden only when validation passed, so it stays open while the user
            // corrects a field.
            hideKeyboard();

            if (updateConfiguration()) {
                // Go to the 'connecting' screen
                showFragment(new ConnectingFragment());
            } else {
                logger.debug("Configuration not saved");
                ToastWrapper.show(getActivity(), R.string.configurationPersistFailed);
            }

        }
    }

    private boolean updateConfiguration() {

        ConnectionConfig config = ConnectionConfig.getInstance();

        config.setDeviceName(getTrimmedValue(deviceNameText));
        config.setServerHostname(getTrimmedValue(serverText));
        // validatePortNumber already parsed this same trimmed text, so Integer.valueOf does not
        // throw here.
        config.setServerPort(Integer.valueOf(getTrimmedValue(portNumberText)));

        // The setters have already changed the in-memory config, even when save returns false.
        return config.save();
    }

    @Override
    public String getTitle() {
        return getString(R.string.config);
    }

    @Override
    protected boolean onBackPressed() {
        // While MF setup is still required, the screen does not offer the way on to
        // ConnectingFragment.
        if (Controller.getInstance().isMfConnectionSetupRequired()) {
            // Connection setup is still required, so use the default back handling
            return super.onBackPressed();
        } else {
            showFragment(new ConnectingFragment());
            return true;
        }
    }

    void onGetDefaultDeviceNameTaskStarted() {
        // Disables the name field and save button until the completion hook turns them back on.
        showProgress(true);
    }

    void onGetDefaultDeviceNameTaskCompleted(String deviceName) {
        showProgress(false);
        // setText replaces anything the user typed into the name field while the fetch ran.
        deviceNameText.setText(deviceName);

        logger.debug("Default device name set: {}", deviceName);
    }

    private void showProgress(final boolean inProgress) {
        // The save button is locked together with the name field, so no save can run before the
        // default name arrives.
        deviceNameText.setEnabled(!inProgress);
        saveConfigurationButton.setEnabled(!inProgress);
    }

    @Override
    public boolean shouldShowAppVersion() {
        return true;
    }

}
