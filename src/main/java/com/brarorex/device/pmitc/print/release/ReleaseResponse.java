package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The release response body.
 */
public class ReleaseResponse {

  @SerializedName("type")
  private String type;

  @SerializedName("operationId")
  private String operationId;

  @SerializedName("dialogs")
  private List<UserDialog> dialogs;

  public String getType() {
    return type;
  }

  public String getOperationId() {
    return operationId;
  }

  /**
   * Check if the response body has dialogs.
   *
   * @return True if the response body has dialogs. False otherwise.
   */
  public boolean hasDialogs() {
    // Null when the body had no "dialogs" key. Both null and empty count as having no dialogs.
    return dialogs != null && dialogs.size() > 0;
  }

  public List<UserDialog> getDialogs() {
    // Throws NullPointerException when dialogs is null, so call hasDialogs first.
    return Collections.unmodifiableList(dialogs);
  }
}
