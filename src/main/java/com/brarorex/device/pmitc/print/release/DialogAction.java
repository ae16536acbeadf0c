package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the ID of the dialog and its value.
 */
public class DialogAction {

  /**
   * Sent under the key "dialogId", which matches the id read from UserDialog.getId().
   */
  @SerializedName("dialogId")
  private final String id;

  @SerializedName("value")
  private final String value;

  /**
   * Constructor.
   *
   * @param id    The ID of the dialog the action was performed on.
   * @param value The value of the action.
   */
  public DialogAction(String id, String value) {
    this.id = id;
    this.value = value;
  }
}
