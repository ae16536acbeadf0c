/*
 * Writes a radio group selection back to the scan action by position: the checked button's child
 * index becomes the selected option index for one setting, so child order must match option order.
 */
package com.brarorex.android.scan;

import android.view.View;
import android.widget.RadioGroup;

public class ScanSettingChangeListener implements RadioGroup.OnCheckedChangeListener {

  final ScanFragment scanFragment;
  private final String setting;

  ScanSettingChangeListener(
    ScanFragment scanFragment,
    String setting
  ) {
    this.scanFragment = scanFragment;
    this.setting = setting;
  }

  @Override
  public void onCheckedChanged(
    RadioGroup radioGroup,
    int checkedId
  ) {
    View radioButton = radioGroup.findViewById(checkedId);
    int index = radioGroup.indexOfChild(radioButton);
    scanFragment.getScanAction().setSelectedPosition(setting, index);
  }
}
