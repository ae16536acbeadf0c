package com.brarorex.device.pmitc.registration;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.HttpResponseException;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.pmitc.PmitcRequestHelper;
import com.brarorex.device.pmitc.linking.LinkingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the registering and binding of a printer app.
 */
public class RegistrationService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationService.class);

  /**
   * The vendor name sent when registering the app.
   */
  private static final String VENDOR_NAME = "PaperCut";

  private final PmitcConnectionClient connectionClient;

  private final LinkingService linkingService;

  private final PmitcAuth pmitcAuth;

  /**
   * Constructor.
   *
   * @param connectionClient The client used to make connections to the server.
   * @param linkingService   The service used for linking the printer, and obtaining a token for
   *                         registration.
   */
  public RegistrationService(final PmitcConnectionClient connectionClient,
                             final LinkingService linkingService) {
    this.connectionClient = connectionClient;
    this.linkingService = linkingService;
    // Shared auth state from the singleton, so clearing or saving it here affects every user of
    // PmitcAuth.
    this.pmitcAuth = PmitcAuth.getInstance();
  }

  /**
   * Make first time registration. Obtains a registration token, then registers and binds the app
   * to the printer.
   *
   * @return True if linked. False otherwise.
   */
  public synchronized boolean initialRegistration() {

    // Do not perform initial registration if already linked.
    if (pmitcAuth.isLinked()) {
      return true;
    }

    // The method is synchronized, so two callers cannot interleave register, clear and save on the
    // shared auth state.
    boolean success = false;

    try {
      // Each step runs only after the previous one returns true. Any false leaves success false,
      // and the auth state is cleared below.
      if (linkingService.obtainTokenForRegistration()) {
        if (register()) {
          success = bindAppToPrinter();
        }
      }
    } catch (Throwable e) {
      // An exception at any step, including a non-HTTP bind failure, clears partial auth such as a
      // stored app token before it is rethrown.
      pmitcAuth.clear();
      throw e;
    }

    // Clear the auth state unless registering and binding succeeded.
    if (!success) {
      pmitcAuth.clear();
    }

    // Mark as linked and persist the auth state.
    if (success) {
      // Linked is set before saveCache, so the persisted state includes it.
      pmitcAuth.setLinked(true);
      pmitcAuth.saveCache();
    }

    return success;
  }

  /**
   * Register the printer app (v2).
   *
   * @return True if registered. False otherwise.
   */
  public boolean register() {

    // This method is public and does not clear auth on failure. Only initialRegistration cleans
    // up.
    final Platform platform = Controller.getInstance().getPlatform();

    final NetworkConnectionState networkConnectionState = platform.getNetworkConnectionState();

    final String serviceName = platform.getManufacturerName();
    final String deviceModel = platform.getModelName();
    final String serialNumber = platform.getSerialNumber();
    final String ipAddress = networkConnectionState.getIpAddress();

    final String appVersion = platform.getVersion();
    final String appName = platform.getDeviceType();

    final String vendorKey = "";

    final AppInfo appInfo = new AppInfo(appName, appVersion, VENDOR_NAME, vendorKey, ipAddress,
            serviceName, deviceModel, serialNumber);

    // Add the device capability features.
    List<Feature> features = getAppFeatures();

    // Create the register app request.
    final RegisterPrinterApp registerPrinterApp = new RegisterPrinterApp(appInfo, features);

    final String endpointPathFormat = "secure/registration/org/%s/register-app/v2";
    // For org id "42" this gives secure/registration/org/42/register-app/v2.
    final String endpointPath = String.format(endpointPathFormat, pmitcAuth.getOrgId());

    try {
      // The response carries the app token, so it goes through the helper variant that does not
      // log the response.
      RegisterPrinterAppResponse registerPrinterAppResponse =
              PmitcRequestHelper.jsonPostRequestWithoutRespLogging(endpointPath, registerPrinterApp,
                      RegisterPrinterAppResponse.class, connectionClient);
      LOGGER.debug("Registered with appID: {}", registerPrinterAppResponse.getAppId());

      // Store the appToken for future API calls.
      pmitcAuth.setAuthToken(registerPrinterAppResponse.getAppToken());
      return true;
    } catch (Exception e) {
      // Any failure, including a null response, is logged and reported as false rather than
      // thrown.
      LOGGER.error("Failed to register app", e);
    }
    return false;
  }

  /**
   * Construct the features - what the device can offer.
   *
   * @return The list of features.
   */
  private List<Feature> getAppFeatures() {
    List<Feature> appFeatures = new ArrayList<>();

    appFeatures.add(getUserAuthFeature());

    // Scanning and DataSource are advertised only when the platform reports a scanner.
    if (Controller.getInstance().getPlatform().getFunctions().hasScanner()) {
      appFeatures.add(getIntegratedScanningFeature());
      appFeatures.add(getDataSourceFeature());
    }

    appFeatures.add(getDiagnosticModeFeature());
    appFeatures.add(getPrintReleaseFeatures());
    appFeatures.add(getLocalizationFeature());

    return appFeatures;
  }

  /**
   * Contains the UserAuth feature definition.
   *
   * @return The feature.
   */
  private Feature getUserAuthFeature() {
    Map<String, String> capabilities = new HashMap<>();
    // Capability values are the strings "true" and "false", not JSON booleans.
    capabilities.put("guest-login", "false");
    capabilities.put("qr-release", "false");

    return new Feature("UserAuth", capabilities);
  }

  /**
   * Contains the Integrated Scanning feature definition.
   *
   * @return The feature.
   */
  private Feature getIntegratedScanningFeature() {
    Map<String, String> capabilities = new HashMap<>();
    capabilities.put("integrated-scanning", "true");

    return new Feature("Scanning", capabilities);
  }

  /**
   * Contains the DataSource feature definition.
   *
   * @return The feature.
   */
  private Feature getDataSourceFeature() {
    // No capabilities, so it is sent with an empty capabilities map.
    return new Feature("DataSource", new HashMap<>());
  }

  /**
   * Contains the Diagnostic Mode feature definition.
   *
   * @return The feature.
   */
  private Feature getDiagnosticModeFeature() {
    return new Feature("DiagnosticMode", new HashMap<>());
  }

  /**
   * Contains the Localization feature definition.
   *
   * @return The feature.
   */
  private Feature getLocalizationFeature() {
    // Leave default values.
    return new Feature("Localization", new HashMap<>());
  }

  /**
   * Contains the Print Release feature definitions.
   *
   * @return The feature.
   */
  private Feature getPrintReleaseFeatures() {
    Map<String, String> capabilities = new HashMap<>();
    capabilities.put("user-dialog-html-img-base64-svg", "true");

    return new Feature("PrintRelease", capabilities);
  }

  /**
   * Bind this printer app to the printer being used.
   *
   * @return True if bound. False on an HTTP error.
   */
  private boolean bindAppToPrinter() {

    final Platform platform = Controller.getInstance().getPlatform();

    final NetworkConnectionState networkConnectionState = platform.getNetworkConnectionState();

    // Binding sends every IP address, while register sends only the single address from
    // getIpAddress.
    final List<String> ipAddresses = networkConnectionState.getIpAddresses();
    final String hostName = networkConnectionState.getHostname();
    final String macAddress = networkConnectionState.getMacAddress();

    final String serviceName = platform.getManufacturerName();
    final String deviceModel = platform.getModelName();
    final String serialNumber = platform.getSerialNumber();

    final PrinterInfo printerInfo =
            new PrinterInfo(ipAddresses, hostName, macAddress, serviceName, deviceModel,
                    serialNumber);

    // The handle comes from the same linking service that supplied the registration token.
    final String linkHandle = linkingService.getAppLinkingHandle();

    final BindPrinter bindPrinter = new BindPrinter(printerInfo, linkHandle);

    // Bind uses v3 of the endpoint while register uses v2. Both take the org id.
    final String endpointPathFormat = "secure/registration/org/%s/bind-printer/v3";
    final String endpointPath = String.format(endpointPathFormat, pmitcAuth.getOrgId());

    try {
      PmitcRequestHelper.jsonPostRequest(endpointPath, bindPrinter, connectionClient, false);
    } catch (HttpResponseException e) {
      LOGGER.debug("Failed to bind due to HTTP exception [" + e.getMessage() + "]", e);
      // HTTP errors return false, so initialRegistration clears auth and returns false instead of
      // throwing.
      return false;
    } catch (Exception e) {
      LOGGER.debug("Failed to bind due to exception", e);
      // Other exceptions propagate, and initialRegistration then clears auth and rethrows them.
      throw e;
    }

    LOGGER.debug("Successfully bound the printer!");
    return true;
  }
}
