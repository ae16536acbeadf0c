package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The request body for user dialogs.
 */
public class DialogActionRequest {

  @SerializedName("releaseId")
  private final String releaseId;

  /**
   * Serialized under the key "responses", not the field name.
   */
  @SerializedName("responses")
  private final List<DialogAction> dialogActions;

  @SerializedName("language")
  private final String language;

  /**
   * Constructor.
   *
   * @param releaseId     The ID assigned to the set of queued jobs and their release options.
   * @param dialogActions The actions on the user dialogs.
   * @param language      The language used.
   */
  public DialogActionRequest(String releaseId, List<DialogAction> dialogActions, String language) {
    this.releaseId = releaseId;
    // Copied so later changes to the caller's list do not alter the request. A null list throws
    // NullPointerException.
    this.dialogActions = new ArrayList<>(dialogActions);
    this.language = language;
  }
}
