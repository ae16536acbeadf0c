/*
 * Compound start bar that inflates its layout into itself and exposes the prompt-for-more-pages
 * checkbox and the start button to the scan settings screen. Every constructor calls init, so both
 * views are set before any setter is used.
 */
package com.brarorex.android.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brarorex.android.R;

public class ScanStartBar extends LinearLayout {

  private CompoundButton promptForMorePagesCheckBox;
  private View startButton;

  public ScanStartBar(Context context) {
    super(context);
    init();
  }

  public ScanStartBar(
      Context context,
      AttributeSet attrs
  ) {
    super(context, attrs);
    init();
  }

  public ScanStartBar(
      Context context,
      AttributeSet attrs,
      int defStyleAttr
  ) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    View inflated =
        inflate(getContext(), R.layout.component_scan_start_bar, this);
    promptForMorePagesCheckBox = (CompoundButton) inflated.findViewById(R.id.promptForMorePagesCheckBox);
    startButton = inflated.findViewById(R.id.startButton);
  }

  /**
   * Setting a listener replaces any earlier one on the start button.
   */
  void setOnStartListener(OnClickListener onClickListener) {
    startButton.setOnClickListener(onClickListener);
  }

  void setOnPromptForMorePagesCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
    promptForMorePagesCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
  }

  /**
   * Setting the checked state notifies any listener already attached, so callers set it before
   * attaching one.
   */
  void setPromptForMorePagesChecked(boolean promptForMorePages) {
    promptForMorePagesCheckBox.setChecked(promptForMorePages);
  }

  boolean isPromptForMorePagesChecked() {
    return promptForMorePagesCheckBox.isChecked();
  }
}
