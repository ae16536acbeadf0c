/*
 * Builds the scan settings screen from the parent's scan action. Each setting becomes a labelled
 * radio group, or a locked read-only label when it cannot be edited or has only one option, placed
 * under input or output settings. Which settings appear, and in what order, depends on the app
 * mode. Selections write back to the scan action by option index through change listeners. The
 * start bar's checkbox mirrors the parent's prompt-for-more-pages flag, and its start button
 * refuses to start while the fax number field is empty.
 */
package com.brarorex.android.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarorex.android.R;
import com.brarorex.android.view.CentredTextImageSpan;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanActionSetting;

import java.util.Map;

public class ScanSettingsFragment extends InnerScanFragment {

  private ViewGroup inputSettings;
  private ViewGroup outputSettings;
  /**
   * Saved in onCreateView before settings are populated, because createRadioGroupView inflates
   * with it.
   */
  private LayoutInflater inflater;

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {

    View view = inflater.inflate(R.layout.fragment_scan_settings, container, false);
    this.inflater = inflater;

    inputSettings = (ViewGroup) view.findViewById(R.id.inputSettings);
    outputSettings = (ViewGroup) view.findViewById(R.id.outputSettings);

    final ScanStartBar startBar = (ScanStartBar) view.findViewById(R.id.startBar);
    // The checked state is set before the listener is attached, so the initial value is not echoed
    // back to the parent.
    startBar.setPromptForMorePagesChecked(parent.shouldPromptForMorePages());
    startBar.setOnPromptForMorePagesCheckedChangeListener((buttonView, isChecked) -> {
      parent.setPromptForMorePages(isChecked);
    });

    final ScanAction scanAction = parent.getScanAction();
    startBar.setOnStartListener(new OnViewSingleClickListener() {
      public void onViewSingleClick(View v) {

        logger.debug("Start scanning button pressed");

        // A fax number field must not be left empty
        for (Map field : scanAction.fields) {

          // Only a field whose id is type-field.fax-number and whose value is exactly empty blocks
          // the start. The toast is shown and the method returns before the scan starts.
          if (
            field.get("id").equals("type-field.fax-number") &&
            field.get("value").equals("")
          ) {

            Toast toast = Toast.makeText(
              parent.getContext(),
              "Fax number is required to start scan.",
              Toast.LENGTH_LONG
            );

            toast.show();
            return;
          }
        }

        // The checkbox state is written again right before starting, so the parent uses what is
        // shown on screen.
        parent.setPromptForMorePages(startBar.isPromptForMorePagesChecked());
        parent.startScan();
      }
    });

    // Without a scan action, no settings are built and the fragment restarts with an error.
    if (scanAction != null) {
      populateSettings(scanAction);
    } else {
      logger.error("No scan action set, cannot show settings");
      restartDueToError(getString(R.string.error), getString(R.string.errorNoScanAction));
    }

    return view;
  }

  private void populateSettings(ScanAction settings) {

    AppMode appMode = Controller.getInstance().getAppMode();

    // In PMITC mode only visible settings are added: paper size, duplex and orientation under
    // input, then dpi, colour mode and file type under output.
    if (appMode == AppMode.PMITC) {

      if (settings.isSettingVisible("scan-paper-size")) {
        addPaperSizeRadioGroup(settings);
      }

      if (settings.isSettingVisible("scan-duplex")) {
        addSettingRadioGroup(inputSettings, "scan-duplex", settings);
      }

      if (settings.isSettingVisible("scan-orientation")) {
        addOrientationRadioGroup(settings);
      }

      if (settings.isSettingVisible("scan-dpi")) {
        addSettingRadioGroup(outputSettings, "scan-dpi", settings);
      }

      if (settings.isSettingVisible("scan-color-mode")) {
        addSettingRadioGroup(outputSettings, "scan-color-mode", settings);
      }

      if (settings.isSettingVisible("scan-file-type")) {
        addSettingRadioGroup(outputSettings, "scan-file-type", settings);
      }
    } else {
      // In other modes every setting is added without a visibility check. Duplex comes first under
      // input, and output follows file type, dpi, colour mode order.
      addSettingRadioGroup(inputSettings, "scan-duplex", settings);

      ViewGroup paperSizeRadioGroup = addPaperSizeRadioGroup(settings);
      RadioGroup orientationRadioGroup = addOrientationRadioGroup(settings);

      RadioGroup paperSizeRadioGroupInner =
          (RadioGroup) paperSizeRadioGroup.findViewById(R.id.radioGroup);
      RadioGroup.OnCheckedChangeListener paperSizeSettingChangeListener =
          new PaperSizeSettingChangeListener(this.parent, "scan-paper-size",
                                             orientationRadioGroup
          );
      // Replaces the index listener set in createRadioGroupView, since a RadioGroup holds only one
      // checked-change listener. This listener also receives the orientation group.
      paperSizeRadioGroupInner.setOnCheckedChangeListener(paperSizeSettingChangeListener);

      addSettingRadioGroup(outputSettings, "scan-file-type", settings);
      addSettingRadioGroup(outputSettings, "scan-dpi", settings);
      addSettingRadioGroup(outputSettings, "scan-color-mode", settings);
    }
  }

  private ViewGroup addPaperSizeRadioGroup(ScanAction settings) {
    ViewGroup paperSizeRadioGroup =
        addSettingRadioGroup(inputSettings, "scan-paper-size", settings);
    // A value of -1 means there is no automatic paper size option.
    int indexOfFirstAutoPaperSize = settings.getPositionOfFirstAutoPaperSizeOption();

    boolean shouldSplitPaperSizes =
        Controller.getInstance().getAppMode() == AppMode.MF && // Application mode is MFD's
        (settings.getOptions("scan-paper-size").size() > 1) && // Has more than one option to show
        settings.isSettingEditable("scan-paper-size") && // Shown as radio buttons
        (indexOfFirstAutoPaperSize != -1) && // has auto paper option (index != -1)
        settings.hasManualPaperSizeOption(); // has manual paper options
    // Example: options A4, Letter, Auto, with Auto at index 2, put a gap before the third button
    // and add the automatic label to the labels layout.
    if (shouldSplitPaperSizes) {
      splitRadioGroup(paperSizeRadioGroup, indexOfFirstAutoPaperSize,
                      getString(R.string.autoPaperSizeLabel)
      );
    }

    return paperSizeRadioGroup;
  }

  private RadioGroup addOrientationRadioGroup(ScanAction settings) {
    View orientationParent =
        addSettingRadioGroup(inputSettings, "scan-orientation", settings);
    // Returns the inner radio group rather than the inflated wrapper, so callers can link it to
    // paper size changes.
    RadioGroup orientationRadioGroup = (RadioGroup) orientationParent.findViewById(R.id.radioGroup);

    OrientationLabel.apply(parent.getScanAction(), orientationRadioGroup);

    return orientationRadioGroup;
  }

  private ViewGroup addSettingRadioGroup(
    ViewGroup parentSettings,
    String setting,
    ScanAction scanAction
  ) {
    ViewGroup radioGroup = createRadioGroupView(parentSettings, setting, scanAction);
    parentSettings.addView(radioGroup);
    return radioGroup;
  }

  private ViewGroup createRadioGroupView(
    ViewGroup me,
    String setting,
    ScanAction scanAction
  ) {

    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.scan_setting_chooser, me, false);
    TextView settingLabel = (TextView) view.findViewById(R.id.settingLabel);
    RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
    TextView disabledRadio = (TextView) view.findViewById(R.id.radioGroupDisabled);

    // The selected position is used both to pre-check a button and to choose the label shown when
    // the setting is locked.
    int selectedSetting = scanAction.getPositionOfSelectedSetting(setting);

    settingLabel.setText(scanAction.getSettingLabel(setting));

    // Radio buttons are built only when the setting is editable and has more than one option.
    // Their child order matches the option indices, which the change listener relies on.
    if (scanAction.isSettingEditable(setting) && (scanAction.getOptions(setting).size() > 1)) {

      for (int i = 0, count = scanAction.getOptions(setting).size(); i < count; i++) {

        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, radioGroup,
                                                                 false
        );

        radioButton.setId(View.generateViewId());

        radioButton.setText(scanAction.getOptionLabel(setting, i));

        radioButton.setChecked(i == selectedSetting);

        setupOptionIcon(radioButton, setting, scanAction.getOptionValue(setting, i));

        radioGroup.addView(radioButton);
      }

      radioGroup.setOnCheckedChangeListener(new ScanSettingChangeListener(this.parent, setting));

    } else {

      // The locked case shows the selected option's label with a padlock and hides the radio
      // group.
      disabledRadio.setText(scanAction.getOptionLabel(setting, selectedSetting));
      disabledRadio.setVisibility(View.VISIBLE);

      setupPadlockIconAndOptionIcon(
        disabledRadio,
        setting,
        scanAction.getOptionValue(setting, selectedSetting)
      );

      radioGroup.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Static so the paused scan prompt can give its radio buttons the same icons. No padlock is
   * passed.
   */
  public static void setupOptionIcon(
    TextView view,
    String setting,
    String optionValue
  ) {

    Drawable optionIcon = getSettingIcon(view.getContext(), setting, optionValue);
    CentredTextImageSpan.addToTextView(view, null, optionIcon);
  }

  private void setupPadlockIconAndOptionIcon(
    TextView view,
    String setting,
    String optionValue
  ) {

    Drawable padlockIcon = getResources().getDrawable(R.drawable.lock);
    Drawable optionIcon = getSettingIcon(view.getContext(), setting, optionValue);

    CentredTextImageSpan.addToTextView(view, padlockIcon, optionIcon);
  }

  private static Drawable getSettingIcon(
    Context ctx,
    String setting,
    String optionValue
  ) {

    Drawable icon = null;

    // Icons exist only in PMITC mode and only for the paper size setting, matched ignoring case.
    // Automatic sizes get none and other sizes get a portrait or landscape icon. A null result
    // adds no icon.
    if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
      if ("scan-paper-size".equalsIgnoreCase(setting)) {
        icon = ScanActionSetting.isAutoPaperSize(optionValue)
               ? null
               : ScanAction.isPortrait(optionValue, null)
                 ? ctx.getResources().getDrawable(R.drawable.pmitc_scan_papersize_portrait)
                 : ctx.getResources().getDrawable(R.drawable.pmitc_scan_papersize_landscape);
      } else {
        icon = null;
      }
    }

    return icon;
  }

  /*
   * Splits the radio group visually: the option at `splitAt` gets a start margin and a label
   * is added to the labels layout for the options from there on.
   */
  private void splitRadioGroup(ViewGroup viewGroup, int splitAt, String text) {
    RadioGroup radioGroup = (RadioGroup) viewGroup.findViewById(R.id.radioGroup);
    final float space = getResources().getDimension(R.dimen.space);
    // The radio group's children are only option buttons, so the child at splitAt is that option.
    // The label goes into a separate layout, which keeps the indices aligned.
    RadioButton firstPaperSizeRadioButton = (RadioButton) radioGroup.getChildAt(splitAt);

    ViewGroup.MarginLayoutParams layoutParams
        = (ViewGroup.MarginLayoutParams) firstPaperSizeRadioButton.getLayoutParams();
    layoutParams.setMarginStart((int) space);

    TextView autoPaperSizeLabel = new TextView(getContext());
    // A generated id lets the ConstraintSet refer to the new label.
    autoPaperSizeLabel.setId(View.generateViewId());
    autoPaperSizeLabel.setText(text);

    ConstraintLayout layout =
        (ConstraintLayout) viewGroup.findViewById(R.id.labelsConstraintLayout);
    layout.addView(autoPaperSizeLabel);

    ConstraintSet constraintSet = new ConstraintSet();
    // Cloned after the label is added so the set includes it. The label is then tied to the top,
    // bottom and end of the labels layout.
    constraintSet.clone(layout);
    constraintSet.connect(
        autoPaperSizeLabel.getId(),
        ConstraintSet.TOP,
        layout.getId(),
        ConstraintSet.TOP
    );
    constraintSet.connect(
        autoPaperSizeLabel.getId(),
        ConstraintSet.BOTTOM,
        layout.getId(),
        ConstraintSet.BOTTOM
    );
    constraintSet.connect(
        autoPaperSizeLabel.getId(),
        ConstraintSet.END,
        layout.getId(),
        ConstraintSet.END
    );
    constraintSet.applyTo(layout);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.scanSettings);
  }
}
