/*
 * Body of the bind-printer POST. It carries the printer details and the link handle from
 * LinkingService, and Gson writes both under the annotated keys.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

/**
 * The request body for binding the printer.
 */
class BindPrinter {

  @SerializedName("linkHandle")
  private final String linkHandle;

  @SerializedName("printerInfo")
  private final PrinterInfo printerInfo;

  BindPrinter(PrinterInfo printerInfo, String linkHandle) {
    this.linkHandle = linkHandle;
    this.printerInfo = printerInfo;
  }
}
