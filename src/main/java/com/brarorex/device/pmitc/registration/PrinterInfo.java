/*
 * Describes the printer inside the bind-printer body. Only the identity and network fields (IP
 * address list, hostname, MAC address, make, model and serial number) come from the caller. Every
 * capability field, from firmware down to IPP security, is set to null. With Gson's default
 * settings those null fields are left out of the JSON, so the body holds only the six supplied
 * values.
 */
package com.brarorex.device.pmitc.registration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Contains printer information.
 */
class PrinterInfo {

  /**
   * The list of IP addresses assigned to the printer.
   */
  @SerializedName("ipAddresses")
  private final List<String> ipAddresses;

  @SerializedName("hostname")
  private final String hostname;

  @SerializedName("make")
  private final String make;

  @SerializedName("model")
  private final String model;

  @SerializedName("serialNumber")
  private final String serialNumber;

  @SerializedName("macAddress")
  private final String macAddress;

  @SerializedName("firmware")
  private final String firmware;

  @SerializedName("memoryMb")
  private final Integer memoryMb;

  @SerializedName("webManagementURL")
  private final String webManagementUrl;

  @SerializedName("sidesSupported")
  private final List<String> sidesSupported;

  @SerializedName("colorSupported")
  private final List<String> colorSupported;

  @SerializedName("PDLsSupported")
  private final List<String> pdlsSupported;

  @SerializedName("commonPortsOpen")
  private final Integer commonPortsOpen;

  @SerializedName("printerURI")
  private final String printerUri;

  @SerializedName("documentFormats")
  private final List<String> documentFormats;

  @SerializedName("paperSizesSupported")
  private final List<String> paperSizesSupported;

  @SerializedName("paperSizesConfigured")
  private final List<String> paperSizesConfigured;

  @SerializedName("mediaTypes")
  private final List<String> mediaTypes;

  @SerializedName("ippSecuritySupported")
  private final IPPSecurity ippSecuritySupported;

  /**
   * macAddress comes third, straight after hostname, even though the fields are declared in
   * another order. bindAppToPrinter passes its NetworkConnectionState and platform values in this
   * same order.
   */
  PrinterInfo(final List<String> ipAddresses, final String hostname, final String macAddress,
              final String make, final String model, final String serialNumber) {
    this.ipAddresses = ipAddresses;
    this.hostname = hostname;
    this.make = make;
    this.model = model;
    this.serialNumber = serialNumber;
    this.macAddress = macAddress;

    // These fields are final and nothing else assigns them, so every PrinterInfo built here
    // carries null for all of them.
    this.firmware = null;
    this.memoryMb = null;
    this.webManagementUrl = null;
    this.sidesSupported = null;
    this.colorSupported = null;
    this.pdlsSupported = null;
    this.commonPortsOpen = null;
    this.printerUri = null;
    this.documentFormats = null;
    this.paperSizesSupported = null;
    this.paperSizesConfigured = null;
    this.mediaTypes = null;
    this.ippSecuritySupported = null;
  }

  /**
   * Describes a printer URI with its security and authentication settings. It is referenced only
   * by ippSecuritySupported, which the constructor above always sets to null.
   */
  static class IPPSecurity {

    @SerializedName("uri")
    private final String uri;

    @SerializedName("security")
    private final String security;

    @SerializedName("authentication")
    private final String authentication;

    IPPSecurity(final String uri, final String security, final String authentication) {
      this.uri = uri;
      this.security = security;
      this.authentication = authentication;
    }
  }
}
