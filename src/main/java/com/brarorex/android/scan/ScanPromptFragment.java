/*
 * Shows the screen for a paused scan job and lets the user continue scanning, finish and send,
 * start a new document, or cancel with back. The paused job state passed to initialise decides
 * which title, image, buttons and paper size and orientation choices appear, so it must be set
 * before the view is created. Button actions run the scan controller call on a background pool
 * thread. When that call returns a non-blank error message, the fragment posts back to the UI
 * thread to re-enable the buttons and show a dialog. When the job is not in error, a countdown
 * completes the scan on its own, and it is held off while the scanner reports it is not operable.
 */
package com.brarorex.android.scan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.PaperCutAlertDialogBuilder;
import com.brarorex.android.view.ColorHelper;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ContinueScanSettings;
import com.brarorex.device.scan.PausedJobState;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanActionSetting;
import com.brarorex.device.scan.ScanController;
import com.brarorex.util.Predicate;

import org.apache.commons.lang3.StringUtils;

public class ScanPromptFragment extends InnerScanFragment {

  /**
   * Set by initialise. Every view setup method reads it, so it must be non-null before
   * onCreateView runs.
   */
  private PausedJobState pausedJobState;
  /**
   * Kept so onDestroy can unsubscribe the same listener instance that was registered.
   */
  private Predicate<Boolean> scanOperableChangeTask;
  private View scanNewDocumentButton;
  private Button finishButton;
  private TextView continueScanButton;
  /**
   * Created only when the job is not in error and null otherwise, which is why onDestroy and the
   * operable listener check it.
   */
  private CountDownTimer scanPromptTimer;
  /**
   * Both radio groups stay null unless paper size detection failed, and setButtonAvailability
   * skips them when null.
   */
  private RadioGroup paperSizeSettings;
  private RadioGroup orientationSettings;
  /**
   * Tick period in milliseconds, also used as the divisor that turns the remaining milliseconds
   * into whole seconds.
   */
  private final int finishButtonCountDownInterval = 1000;

  public void initialise(PausedJobState pausedJobState) {
    this.pausedJobState = pausedJobState;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_scan_prompt, container, false);

    setTitleText(view);
    setupImage(view);
    setupButtons(view, inflater);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (scanOperableChangeTask != null) {
      Controller.getInstance().getScanController().unsubscribeToScannerOperableChange(scanOperableChangeTask);
    }

    if (scanPromptTimer != null) {
      scanPromptTimer.cancel();
    }
  }

  @Override
  protected boolean onBackPressed() {
    // The paused job is cancelled only when the base class does not handle the press. Further
    // presses are then ignored, and the event is always consumed.
    if (!super.onBackPressed()) {
      logger.debug("Cancelling scan job from back pressed action");
      setIgnoreBackPressEvent(true);
      cancelScan();
    }
    return true;
  }

  @Override
  protected String getTitle() {
    // When the job is in error, the parent's title is kept instead of the prompt title.
    return pausedJobState.isInError() ? parent.getTitle() : getString(R.string.scanPromptTitle);
  }

  private void setupImage(View view) {
    boolean paperSizeDetectionFailed = pausedJobState.isPaperSizeDetectionFailed();
    boolean isError = pausedJobState.isInError();

    View jobBuildingImage = view.findViewById(R.id.jobBuildingImage);
    // Neither image shows when paper size detection failed, since the option pickers are shown
    // instead. The error image shows only for an error without a detection failure.
    jobBuildingImage.setVisibility((isError || paperSizeDetectionFailed) ? View.GONE : View.VISIBLE);

    View errorImage = view.findViewById(R.id.scanPausedErrorImage);
    errorImage.setVisibility((isError && !paperSizeDetectionFailed) ? View.VISIBLE : View.GONE);
  }

  private void setupButtons(View view, LayoutInflater inflater) {
    continueScanButton = (TextView) view.findViewById(R.id.continueScanButton);
    // The same button either resumes an errored job or scans more pages into a job that is not in
    // error.
    continueScanButton.setText(getString(pausedJobState.isInError() ? R.string.resume : R.string.scanMorePages));

    finishButton = (Button) view.findViewById(R.id.finishButton);
    // The auto-finish countdown runs only when the job is not in error.
    if (!pausedJobState.isInError()) {
      setupScanPromptTimer();
    }

    scanNewDocumentButton = view.findViewById(R.id.scanNewDocumentButton);

    View buttonsContainer = view.findViewById(R.id.scanJobButtons);

    if (pausedJobState.isCanContinue()) {
      // In MF mode, the one action the user can take next gets the primary style: continue when it
      // is allowed, otherwise finish.
      if (Controller.getInstance().getAppMode() == AppMode.MF) makeButtonPrimary(continueScanButton);
      continueScanButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
        @Override
        public void onViewSingleClick(View v) {
          onContinueScanPressed();
        }
      });
    } else {
      if (Controller.getInstance().getAppMode() == AppMode.MF) makeButtonPrimary(finishButton);
      continueScanButton.setVisibility(View.GONE);
      // With continue hidden, the error image is enlarged. The send check below may set the same
      // size again.
      adjustErrorImageSize(view);
    }

    if (pausedJobState.isCanSend()) {
      finishButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
        @Override
        public void onViewSingleClick(View v) {
          onFinishPressed();
        }
      });

      scanNewDocumentButton.setOnClickListener(new OnViewSingleClickListener(getSingleClickChecker()) {
        @Override
        public void onViewSingleClick(View v) {
          onScanNewDocumentPressed();
        }
      });
    } else {
      // Without send, finish and new document are hidden together by hiding their shared
      // container.
      buttonsContainer.setVisibility(View.GONE);
      adjustErrorImageSize(view);
    }

    if (pausedJobState.isPaperSizeDetectionFailed()) {
      setupPaperSizeOptions(view, inflater);
      setupOrientationOptions(view, inflater);
    }
  }

  /**
   * The view must be a Button at runtime, since the text colour step casts it. Callers pass the
   * finish and continue buttons.
   */
  private void makeButtonPrimary(View button) {
    int accentColor = ColorHelper.getAccentColor(button.getContext());
    ViewCompat.setBackgroundTintList(button, ColorHelper.getButtonStateList(accentColor));
    button.setBackground(getResources().getDrawable(R.drawable.bg_primary_button_pmitc));
    ((Button) button).setTextColor(ColorHelper.getForegroundColor(accentColor));
  }

  private void setupScanPromptTimer() {
    final ScanController scanController = Controller.getInstance().getScanController();
    long resumeScanTimeout = Controller.getInstance().getDeviceSpecificConfig().getScanPromptTimeoutMillis();

    // Counts down from the device-specific timeout and ticks once per second to update the finish
    // label.
    scanPromptTimer = new CountDownTimer(resumeScanTimeout, finishButtonCountDownInterval) {
      public void onTick(long millisUntilFinished) {
        // Only show seconds from the timeout
        int secondsLeft = Math.round((float) millisUntilFinished / finishButtonCountDownInterval);
        // For example, 29600 ms remaining gives 29.6, which rounds to 30 seconds.
        finishButton.setText(getString(R.string.finishAndSendIn, secondsLeft));
      }

      public void onFinish() {
        finishButton.setText(getString(R.string.finish));
        // Passes true, unlike the finish button's false, and runs off the UI thread like the other
        // controller calls.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> scanController.completeScan(true));
      }
    };
    // Assigning inside the call keeps the listener for onDestroy. CountDownTimer.start counts from
    // the full timeout again, so each return to operable restarts the countdown. Losing
    // operability cancels it and resets the label.
    scanController.subscribeToScannerOperableChange(scanOperableChangeTask = operable -> {
      // if the scanner is not operable, don't finish off the job
      if (operable) {
        if (scanPromptTimer != null) {
          scanPromptTimer.start();
        }
      } else {
        if (finishButton != null) {
          finishButton.setText(getString(R.string.finish));
        }
        if (scanPromptTimer != null) {
          scanPromptTimer.cancel();
        }
      }
      return true;
    });

    // The listener only covers later changes, so this starts the timer when the scanner is already
    // operable.
    if (scanController.isScannerOperable()) {
      scanPromptTimer.start();
    }
  }

  private void setupRadioGroup(String setting, RadioGroup radioGroup, TextView radioGroupLabel, LayoutInflater inflater,
      Predicate<String> shouldDisableOption
  ) {
    // Builds one radio button per option not rejected by the filter. Each button is tagged with
    // its option value so getSelectedSetting can read it back.
    ScanAction scanAction = parent.getScanAction();
    // Index of the option to pre-check. It moves past leading rejected options so the first shown
    // option is checked. Example: options auto, A4, A3 with auto rejected give index 1, so A4
    // starts checked.
    int undisabledRadioButtonId = 0;

    for (int i = 0; i < scanAction.getOptions(setting).size(); i++) {
      String label = scanAction.getOptionLabel(setting, i);
      String value = scanAction.getOptionValue(setting, i);
      if ((shouldDisableOption == null) || !shouldDisableOption.test(value)) {
        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, radioGroup, false);
        // Generated ids let the RadioGroup track the checked button and let findViewById locate it
        // later.
        radioButton.setId(View.generateViewId());
        radioButton.setTag(value);
        radioButton.setText(label);
        radioButton.setChecked(i == undisabledRadioButtonId);
        ScanSettingsFragment
            .setupOptionIcon(radioButton, setting, scanAction.getOptionValue(setting, i));
        radioGroup.addView(radioButton);
      } else if (i == undisabledRadioButtonId) {
        undisabledRadioButtonId++;
      }
    }
    radioGroup.setVisibility(View.VISIBLE);
    radioGroupLabel.setText(scanAction.getSettingLabel(setting));
  }

  private void setupPaperSizeOptions(View pageView, LayoutInflater inflater) {
    String setting = "scan-paper-size";

    paperSizeSettings = (RadioGroup) pageView.findViewById(R.id.paperSizeSettings);
    TextView radioGroupLabel = (TextView) pageView.findViewById(R.id.paperSizeSettingsLabel);

    // Automatic paper sizes are left out, since automatic detection already failed.
    setupRadioGroup(setting, paperSizeSettings, radioGroupLabel, inflater, ScanActionSetting::isAutoPaperSize);
  }

  private void setupOrientationOptions(View pageView, LayoutInflater inflater) {
    String setting = "scan-orientation";

    orientationSettings = (RadioGroup) pageView.findViewById(R.id.orientationSettings);
    TextView radioGroupLabel = (TextView) pageView.findViewById(R.id.orientationSettingsLabel);

    // No filter, so every orientation option is offered.
    setupRadioGroup(setting, orientationSettings, radioGroupLabel, inflater, null);
  }

  private String getSelectedSetting(String fieldName, RadioGroup settingOptions) {
    // Relies on one button being checked, which setupRadioGroup ensures when at least one option
    // is shown. The tag holds the option value, not its label.
    View selectedRadioButton = settingOptions.findViewById(settingOptions.getCheckedRadioButtonId());
    Object selectedTag = selectedRadioButton.getTag();

    String selectedValue = selectedTag.toString();
    logger.debug("Selected {} for detection failure: {}", fieldName, selectedValue);
    return selectedValue;
  }

  private void onContinueScanPressed() {
    logger.debug("Continue scan button pressed");

    // Disabled first so repeated taps cannot send a second request while the background call runs.
    setButtonAvailability(false);

    // Both paper size and orientation are sent when paper size detection failed.
    String paperSize = (pausedJobState.isPaperSizeDetectionFailed())
        ? getSelectedSetting("scan-paper-size", paperSizeSettings) : null;
    // The views are read here on the UI thread before the work moves to the pool. Both values are
    // null when detection did not fail.
    String orientation = (pausedJobState.isPaperSizeDetectionFailed())
        ? getSelectedSetting("scan-orientation", orientationSettings) : null;
    // A blank result means success, and the buttons stay disabled. Any other text is reported and
    // the buttons are re-enabled.
    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
      String errorMessage = parent.getScanController()
          .continueScan(new ContinueScanSettings(paperSize, orientation, parent.getScanAction()));
      if (StringUtils.isNotBlank(errorMessage)) {
        handleResumeScanError(errorMessage);
      }
    });
  }

  private void onFinishPressed() {
    logger.debug("Finish button pressed");
    setButtonAvailability(false);
    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
      // Passes false, unlike the countdown's automatic finish.
      String errorMessage = parent.getScanController().completeScan(false);
      if (StringUtils.isNotBlank(errorMessage)) {
        handleResumeScanError(errorMessage);
      }
    });
  }

  private void onScanNewDocumentPressed() {
    logger.debug("Scan new document button pressed");
    setButtonAvailability(false);
    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
      ScanController scanController = parent.getScanController();
      // The flag is set before completing so the controller can see it during completion.
      scanController.setScanNewDocument(true);
      String errorMessage = scanController.completeScan(false);
      if (StringUtils.isNotBlank(errorMessage)) {
        handleResumeScanError(errorMessage);
      }
    });
  }

  private void adjustErrorImageSize(View pageView) {
    View errorImage = pageView.findViewById(R.id.scanPausedErrorImage);
    ViewGroup.LayoutParams layoutParams = errorImage.getLayoutParams();
    // Width and height both get the same larger dimension.
    layoutParams.width = layoutParams.height = (int) getResources().getDimension(R.dimen.scanPromptLargeImageSize);
    errorImage.setLayoutParams(layoutParams);
  }

  private void setTitleText(View view) {

    TextView title = (TextView) view.findViewById(R.id.title);
    TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
    String pageCount = getPageCountText(pausedJobState.getPageCount());
    String reason = pausedJobState.getReason();

    // With a reason, the reason becomes the title. The subtitle then shows either the choose
    // prompt on detection failure or the page count. Without a reason, the page count is the title
    // and the subtitle keeps its layout state.
    if (StringUtils.isNotBlank(reason)) {
      title.setText(reason);
      subTitle.setText(pausedJobState.isPaperSizeDetectionFailed() ? getString(R.string.choosePaperSizeAndOrientation) : pageCount);
      subTitle.setVisibility(View.VISIBLE);
    } else {
      title.setText(pageCount);
    }
  }

  private String getPageCountText(int numPagesScanned) {
    // The count is both the plural selector and the format argument. For example, 1 picks the
    // singular form.
    return getResources().getQuantityString(R.plurals.numPagesScanned, numPagesScanned, numPagesScanned);
  }

  @Override
  public boolean isAnimationRequired() {
    return false;
  }

  private void cancelScan() {
    // Runs on a new thread named with the current time, so cancelling does not block the UI
    // thread.
    new Thread(() -> parent.getScanController().cancelPausedScan(),
               "scan-prompt-cancel-" + System.currentTimeMillis()
    ).start();
  }

  private void handleResumeScanError(String message) {
    // Called from pool threads, so the view changes and the dialog are posted to the UI thread.
    runOnUiThread(() -> {
      setButtonAvailability(true);
      new PaperCutAlertDialogBuilder(getContext())
          .showAutoDismissDialog(R.string.error, getString(R.string.scanResumeFailed, message));
    });
  }

  private void setButtonAvailability(boolean enabled) {
    // A control is enabled only when enabling is requested and the job state allows that action,
    // so enabling never offers an action the job cannot do.
    continueScanButton.setEnabled(enabled && pausedJobState.isCanContinue());
    finishButton.setEnabled(enabled && pausedJobState.isCanSend());
    scanNewDocumentButton.setEnabled(enabled && pausedJobState.isCanSend());
    // Back presses are ignored while the controls are disabled, so a pending request cannot be
    // cancelled from back.
    setIgnoreBackPressEvent(!enabled);
    // The groups are non-null only when detection failed, and each option button is toggled on its
    // own.
    if (paperSizeSettings != null) {
      for (int i = 0; i < paperSizeSettings.getChildCount(); i++) {
        paperSizeSettings.getChildAt(i).setEnabled(enabled);
      }
    }
    if (orientationSettings != null) {
      for (int i = 0; i < orientationSettings.getChildCount(); i++) {
        orientationSettings.getChildAt(i).setEnabled(enabled);
      }
    }
  }
}
