/*
 * Gson fills this button from one entry of a dialog's buttons array; value and text can be read,
 * while the id has no getter.
 */
package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

/**
 * Holds button information for user dialogs.
 */
public class UserDialogButton {

  @SerializedName("id")
  private String id;

  @SerializedName("text")
  private String text;

  @SerializedName("value")
  private String value;

  public String getValue() {
    return value;
  }

  public String getText() {
    return text;
  }
}
