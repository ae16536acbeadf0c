package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * A user dialog.
 */
public class UserDialog {

  @SerializedName("dialogId")
  private String id;

  @SerializedName("message")
  private String message;

  @SerializedName("buttons")
  private List<UserDialogButton> buttons;

  public List<UserDialogButton> getButtons() {
    // Read-only view. Empty if the dialog JSON had no "buttons" key.
    if (buttons == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(buttons);
  }

  public String getMessage() {
    return message;
  }

  public String getId() {
    return id;
  }
}
