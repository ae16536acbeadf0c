/*
 * Builds the scan details screen for the scan action held by the parent: account details, a
 * destination form generated from the action's field maps, a one-line settings summary, and
 * buttons for settings, phone book and start. Each generated input view is stored in fieldViews
 * under its field id. Before any navigation or scan start, saveDetails copies the edited values
 * from those views back into the same field maps. Table fields differ: their selection handler
 * writes straight into the map. Back presses run a background task that reloads the actions and
 * then either returns to the action list or leaves scanning.
 */
package com.brarorex.android.scan;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.scan.datasourcelookup.DSLFContainerFragment;
import com.brarorex.android.scan.phonebook.ScanPhoneBookFragment;
import com.brarorex.android.scan.searchandselect.SearchAndSelectCell;
import com.brarorex.android.scan.tableOpitonSelect.TableOptionSelectContainerFragment;
import com.brarorex.android.scan.tableOpitonSelect.TableOptionSelectFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanTableOptionDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ScanDetailsFragment extends InnerScanFragment {

    /**
     * Keyed by each field's "id". Text-like and dslf fields store their TextView, dropdowns their
     * Spinner, and table fields the whole row layout. Hidden fields and dropdowns without a
     * selection list get no entry.
     */
    private final Map<String, View> fieldViews = new HashMap<>();
    private ViewGroup destinationForm;
    private TextView settingsSummary;
    private ScanStartBar startBar;
    private View phoneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_details, container, false);

        ScanAction scanAction = parent.getScanAction();
        // Without an action, the view is returned unwired and the member views stay null. This is
        // why onViewStateRestored checks startBar for null.
        if (scanAction == null) {
            logger.error("No scan action set");
            restartDueToError(getString(R.string.error), getString(R.string.errorNoScanAction));
            return v;
        }
        AccountDetailsView accountDetails = v.findViewById(R.id.accountDetails);
        destinationForm = v.findViewById(R.id.scanDestinationForm);
        settingsSummary = v.findViewById(R.id.settingsSummaryText);
        View settingsButton = v.findViewById(R.id.scanSettingsButton);
        startBar = v.findViewById(R.id.startBar);
        phoneButton = v.findViewById(R.id.phoneBookButton);

        accountDetails.setAccountDetails(parent.getAccountDetails());

        // destinationForm and settingsSummary must already be assigned here, because both helpers
        // write into them.
        addFields(inflater, scanAction);
        addSettingsSummary(scanAction);

        if (scanAction.isAllSettingsInvisible()) {
            // INVISIBLE rather than GONE, so the button still takes its place in the layout.
            settingsButton.setVisibility(View.INVISIBLE);
        }

        settingsButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
            @Override
            public void onViewSingleClick(View view) {
                hideKeyboard();
                saveDetails();
                parent.showFragment(new ScanSettingsFragment());
            }
        });

        startBar.setOnStartListener(new OnViewSingleClickListener(getSingleClickChecker()){
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Start scanning button pressed");
                // Manual fax is blocked only when a fax-number field view exists and is empty. A
                // missing view passes, because hasRecipientInSession treats null as valid.
                if (scanAction.type.equals("fax_manual")) {
                    if (!hasRecipientInSession(fieldViews.get("type-field.fax-number")))
                        return;
                }
                hideKeyboard();
                saveDetails();
                parent.startScan();
            }
        });

        phoneButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View view) {
                logger.debug("Clicked on the phone book button");
                hideKeyboard();
                saveDetails();
                parent.showFragment(new ScanPhoneBookFragment(scanAction));
            }
        });
        registerForKeyboardEvents();
        // GONE removes the phone book button from the layout when the action has no phone book.
        phoneButton.setVisibility(scanAction.isPhonebookSupported() ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    protected boolean onBackPressed() {
        // Back handling in the base class takes priority. Only when it declines does this fragment
        // try to return to the action list.
        if (super.onBackPressed()) {
            return true;
        }
        ScanActionsFragment fragment = getScanActionsFragmentFromBackStack();
        if (fragment != null) {
            // The thread pool executor runs the task in parallel instead of queueing it behind
            // other AsyncTasks on the default serial executor. Returning true consumes the back
            // press while it runs. With no action list fragment present, false lets the caller
            // handle back.
            new NavigateBackToScanActionsTask(this, parent.getAccountId(), fragment).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (startBar != null) {
            // This runs after super restores the view hierarchy, so the parent's stored prompt
            // flag overrides whatever checkbox state was restored.
            startBar.setPromptForMorePagesChecked(parent.shouldPromptForMorePages());
        }
    }

    void onNavigateBackToScanActionsTaskStarted() {
        // Back presses are ignored while the spinner shows, so a second back press cannot start
        // another navigation task.
        setIgnoreBackPressEvent(true);
        showProgressSpinnerScreen();
    }

    void onNavigateBackToScanActionsTaskCompleted(ScanActionsFragment scanActionsFragment, List<ScanAction> scanActions) {
        hideProgressSpinnerScreen();
        // Only a choice between several actions is worth showing again. With exactly one action
        // (or none), integrated scanning is exited instead of popping back to a list with a single
        // entry.
        if (scanActions.size() > 1) {
            scanActionsFragment.setScanActions(scanActions);
            parent.getChildFragmentManager().popBackStackImmediate();
        } else {
            logger.debug("Exiting integrated scanning");
            parent.exitIntegratedScanning();
        }
    }

    private void addFields(LayoutInflater inflater, final ScanAction scanAction) {
        if (scanAction.fields == null) {
            logger.debug("No field was found, skipping.");
            return;
        }

        // Each field map needs a non-null "canEdit" Boolean, because it is unboxed below.
        // "visible" may be absent: only an explicit false hides a field.
        for (final Map<String, Object> field : scanAction.fields) {
            Boolean rawVisible = ((Boolean) field.get("visible"));
            if (rawVisible != null && !rawVisible) {
                logger.debug("Field {} is not visible, do not add it.", field.get("id"));
                continue;
            }

            final boolean canEdit = (Boolean) field.get("canEdit");
            final String type = (String) field.get("type");
            // Any non-editable field, whatever its type, is rendered as a disabled plain text
            // field showing its value. So every branch below it is reached only with canEdit true.
            // For example, {type: "dropdown", canEdit: false} ends up here.
            if (type == null || StringUtils.equalsAnyIgnoreCase(type, "text", "number") || !canEdit) {
                TextInputLayout layout = (TextInputLayout) inflater.inflate(R.layout.scan_field, destinationForm, false);
                TextView valueField = layout.findViewById(R.id.scanField);
                layout.setHint(((String) field.get("label")));
                valueField.setText((String) field.get("value"));
                // Every row is inflated from the same layout, so each copy of R.id.scanField gets
                // its own generated id. Otherwise several views in one hierarchy would share an
                // id.
                valueField.setId(View.generateViewId());
                valueField.setEnabled(canEdit);
                valueField.setFocusable(canEdit);
                valueField.setFocusableInTouchMode(canEdit);

                // The label stays as the layout's floating hint. The field's own placeholder
                // appears only while the field has focus, and is cleared on blur.
                valueField.setOnFocusChangeListener((v, hasFocus) -> valueField.setHint(hasFocus ? (String) field.get("placeholder") : ""));
                destinationForm.addView(layout);
                fieldViews.put((String) field.get("id"), valueField);
            } else if ("dropdown".equalsIgnoreCase(type)) {
                List<String> list = (List<String>) field.get("selectionList");

                if (list == null) {
                    logger.debug("field {} is a dropdown but has no selection list, skipping", field.get("id"));
                    continue;
                }
                LinearLayout dropdownLayout = (LinearLayout) inflater.inflate(R.layout.scan_dropdown, destinationForm, false);
                TextView labelTextView = dropdownLayout.findViewById(R.id.scanDropdownLabel);
                labelTextView.setText((String) field.get("label"));
                labelTextView.setId(View.generateViewId());

                Spinner scanDropdown = dropdownLayout.findViewById(R.id.scanDropdown);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(),R.layout.scan_dropdown_preview, list);
                adapter.setDropDownViewResource(R.layout.scan_dropdown_item);
                scanDropdown.setAdapter(adapter);
                // Preselects the entry whose text equals the stored value, so "value" must be
                // non-null. setFocusable(canEdit) below always receives true, since read-only
                // fields took the first branch.
                scanDropdown.setSelection(list.indexOf(field.get("value").toString()));
                scanDropdown.setId(View.generateViewId());
                scanDropdown.setFocusable(canEdit);
                scanDropdown.setFocusableInTouchMode(canEdit);

                destinationForm.addView(dropdownLayout);
                fieldViews.put((String) field.get("id"), scanDropdown);
            } else if ("dslf".equalsIgnoreCase(type)) {

                TextInputLayout layout = (TextInputLayout) inflater.inflate(R.layout.scan_dslf_field, destinationForm, false);
                TextView valueField = layout.findViewById(R.id.scanField);
                layout.setHint(((String) field.get("label")));

                String displayValue = (String) field.get("displayValue");
                // With no chosen display value, the field shows the search prompt in grey so it
                // reads as a prompt rather than a value.
                if (StringUtils.isEmpty(displayValue)) {
                    displayValue = getString(R.string.snsSearch);
                    valueField.setTextColor(getResources().getColor(R.color.mediumGrey));
                }

                valueField.setText(displayValue);
                valueField.setId(View.generateViewId());
                valueField.setEnabled(true);
                // Not focusable, so a tap produces a click that opens the lookup screen instead of
                // a keyboard. saveDetails skips dslf fields, leaving their stored value to
                // whatever the lookup screen sets.
                valueField.setFocusable(false);
                valueField.setFocusableInTouchMode(false);
                valueField.setOnClickListener(new OnViewSingleClickListener() {
                    @Override
                    public void onViewSingleClick(View view) {
                        logger.debug("Clicked on dslf field {}", field.get("id"));
                        hideKeyboard();
                        saveDetails();
                        parent.showFragment(new DSLFContainerFragment(
                                        (String) field.get("dslfViewId"),
                                        (String) field.get("label"))
                        );
                    }
                });

                destinationForm.addView(layout);
                fieldViews.put((String) field.get("id"), valueField);
            }
            else if("table".equalsIgnoreCase(type)){

                LinearLayout tableField = (LinearLayout) inflater.inflate(R.layout.scan_field_table_option_select, destinationForm, false);
                EditText valueField = tableField.findViewById(R.id.scanField);
                ImageButton buttonView = tableField.findViewById(R.id.selectButton);
                String itemLabel = (String) field.get("label");

                valueField.setId(View.generateViewId());
                // TYPE_NULL stops the soft keyboard from opening. The field is only a trigger for
                // the selection screen.
                valueField.setInputType(InputType.TYPE_NULL);

                // The TextInputLayout holds its EditText in an inner frame.
                TextInputLayout valueFieldTextInputLayout = (TextInputLayout) valueField.getParent().getParent();
                valueFieldTextInputLayout.setHint(itemLabel);

                String displayValue = (String) field.get("displayValue");

                // A blank or whitespace-only display value shows the placeholder in the theme's
                // hint color instead.
                if(StringUtils.isBlank(displayValue)) {
                    int colorFromAttribute = getColorFromAttribute(R.attr.scanFieldTextColorHint);
                    valueField.setTextColor(colorFromAttribute);
                    valueField.setText((String) field.get("placeholder"));
                }else {
                    valueField.setText(displayValue);
                }

                // Writes the selection straight into this field's map: the chosen cells' item
                // values as a Vector under "value", and the labels under "displayValue". When the
                // form is rebuilt, the new displayValue is then shown in the else branch above.
                TableOptionSelectFragment.SelectionHandler fragmentUpdateSelectionHandler = (labels, cells) -> {
                    Vector<String> values = new Vector<>(cells.size());
                    for(SearchAndSelectCell searchAndSelectCell : cells){
                        values.add(searchAndSelectCell.getItemValue());
                    }

                    field.put("value",values);
                    field.put("displayValue", labels);
                };

                OnViewSingleClickListener onClickListener = new OnViewSingleClickListener() {
                    @Override
                    public void onViewSingleClick(View v) {
                        logger.debug("Clicked on table field {}", field.get("id"));
                        hideKeyboard();
                        saveDetails();
                        parent.showFragment(new TableOptionSelectContainerFragment(
                                        fragmentUpdateSelectionHandler,
                                        new ScanTableOptionDetails(scanAction.id,field)
                                )
                        );
                    }
                };

                valueField.setOnClickListener(onClickListener);

                //when focussed on the field, despite the fact we don't get a click event from indicated that the field
                //is pressed, we still launch the class selection fragment
                valueField.setOnFocusChangeListener((v, hasFocus) -> {
                    if(hasFocus){
                        onClickListener.onClick(v);
                    }
                });

                buttonView.setOnClickListener(onClickListener);

                destinationForm.addView(tableField);
                // The row layout is stored rather than the EditText, so focusOnField on a table id
                // focuses the row.
                fieldViews.put((String) field.get("id"), tableField);

            }else {
                // Unsupported types are logged and get no view, so saveDetails later reports them
                // as missing.
                logger.error("field {} has an unsupported field type of {}", field.get("id"), type);
            }
        }
    }

    /**
     * Focus on the input field with matching id.
     * If no such field exists, no action will be taken.
     *
     * @param id input fields id
     */
    public void focusOnField(String id) {
        // Ids are the field maps' "id" values. Hidden or skipped fields have no entry and are
        // silently ignored.
        View field = fieldViews.get(id);
        if (field != null) {
            field.requestFocus();
        }
    }

    private void addSettingsSummary(ScanAction scanAction) {
        String colorMode = getColorModeLabel(scanAction);
        String fileType = scanAction.getSelectedSettingLabel("scan-file-type");
        String duplex = scanAction.getSelectedSettingLabel("scan-duplex");
        String paperSize = getPaperSizeLabel(scanAction);
        String orientation = OrientationLabel.get(scanAction, getResources());
        String dpiPostfix = getString(R.string.dpi,
                scanAction.getSelectedSettingLabel("scan-dpi"));

        // The argument order must match the placeholders of the scanSummary string: color mode,
        // file type, duplex, paper size, orientation, then the dpi label already wrapped by the
        // dpi format.
        String summary = getString(R.string.scanSummary,
                colorMode,
                fileType,
                duplex,
                paperSize,
                orientation,
                dpiPostfix);
        settingsSummary.setText(summary);
    }

    private String getPaperSizeLabel(ScanAction scanAction) {
        String selectedPaperSize = scanAction.getSelectedSettingLabel("scan-paper-size");

        // Only in MF app mode with automatic paper size is the selected size wrapped in the auto
        // placeholder format, which keeps the size as its argument. In every other case the plain
        // label is returned.
        if (Controller.getInstance()
                      .getAppMode() == AppMode.MF && scanAction.isAutoPaperSizeSelected()) {

            selectedPaperSize = getString(R.string.autoPaperSizePlaceHolder, selectedPaperSize);

        }

        return selectedPaperSize;
    }

    private String getColorModeLabel(ScanAction scanAction) {
        String colorMode =  scanAction.getSelectedSettingLabel("scan-color-mode");
        // Unlike paper size, automatic color mode replaces the selected label entirely instead of
        // wrapping it.
        if (scanAction.isAutoColorModeSelected()) {
            colorMode = getString(R.string.autoColorModeLabel);
        }

        return colorMode;
    }

    @Override
    protected String getTitle() {
        ScanAction scanAction = parent.getScanAction();
        // Falls back to the base title when the parent has no scan action, matching the early
        // return in onCreateView.
        return scanAction == null ? super.getTitle() : scanAction.label;
    }

    private void saveDetails() {
        // Only called from listeners wired after the null-action check, so startBar and the
        // parent's scan action are set. The prompt flag is saved first so it survives the
        // navigation as well.
        parent.setPromptForMorePages(startBar.isPromptForMorePagesChecked());
        for (Map<String, Object> field : parent.getScanAction().fields) {
            final boolean canEdit = (Boolean) field.get("canEdit");
            final String type = (String) field.get("type");
            // Editability is checked before the view lookup, so read-only fields never reach the
            // casts below. They were rendered as TextViews even when their type is dropdown.
            if (!canEdit) {
                logger.debug("field {} is not editable, not saving value", field.get("id"));
                continue;
            }
            Boolean rawVisible = ((Boolean) field.get("visible"));
            if (rawVisible != null && !rawVisible) {
                logger.debug("field {} is not visible, not saving value", field.get("id"));
                continue;
            }
            String id = (String) field.get("id");
            View v = fieldViews.get(id);
            // A missing view means the field was hidden or was a dropdown without a selection
            // list. That field's stored value is left unchanged.
            if (v == null) {
                logger.error("cannot find field {}, not saving value", field.get("id"));
                continue;
            }
            if (type == null ||
                    StringUtils.equalsAnyIgnoreCase(type, "text", "number")) {
                field.put("value", ((TextView) v).getText().toString());
            } else if ("dropdown".equalsIgnoreCase(type)) {
                // Stores the selected entry's text, matching how addFields looked the value up
                // with indexOf.
                field.put("value", ((Spinner) v).getSelectedItem().toString());
            } else if ("dslf".equalsIgnoreCase(type)) {
                continue;
            } else {
                logger.error("field {} has an unsupported field type of {}", field.get("id"), type);
            }
        }
    }

    private ScanActionsFragment getScanActionsFragmentFromBackStack() {
        // Walks the fragments currently held by the parent's child fragment manager and returns
        // the first ScanActionsFragment found, or null.
        for (Fragment fragment : parent.getChildFragmentManager().
                getFragments()) {
            if (fragment instanceof ScanActionsFragment) {
                return (ScanActionsFragment) fragment;
            }
        }
        return null;
    }

    public boolean hasRecipientInSession( View strategyView ) {
        // Null counts as valid, so a form without a fax-number view never blocks the scan.
        // Example: empty text sets an inline error on the field and returns false, and the start
        // listener then returns early.
        if ( strategyView == null)
            return true;
        if ((( TextView )strategyView).getText().length() > 0 )
            return true;
        else ((TextView) strategyView).setError( "Fax number cannot be empty" );

        return false;
    }

    private int getColorFromAttribute(int scanFieldTextColorHint) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // resolveRefs is true, so a reference to another attribute or resource is followed. The
        // returned data is the resolved color value used as the hint-colored text.
        theme.resolveAttribute(scanFieldTextColorHint, typedValue, true);
        return typedValue.data;
    }
}
