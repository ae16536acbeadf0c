/*
 * Drives installation of bundled web apps through a broadcast exchange with the device's system
 * service. When the panel reports it has booted, it requests the list of installed web apps. When
 * that list arrives, it passes it to WebAppInstaller so missing apps are installed. When an
 * install result arrives, it logs the outcome and retries on the busy code. A fresh
 * WebAppInstaller is built for each broadcast, and nothing happens when it has no apps configured.
 * The retry count is static, so it lasts across receiver instances.
 */
package com.brarorex.ricoh.ssdk.webapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppInstallationResultReceiver extends BroadcastReceiver {

    /**
     * 20 retries with 3000 ms between them keep a busy device retried for about one minute before
     * giving up.
     */
    private static final int MAX_INSTALL_RETRIES = 20;
    public static final int WAIT_BETWEEN_INSTALL_RETRY_MS = 3000;
    private static final Logger logger = LoggerFactory.getLogger(WebAppInstallationResultReceiver.class);

    /**
     * Counts consecutive busy replies. Any other error code resets it, and so does reaching the
     * limit.
     */
    private static int retries;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final WebAppInstaller webAppInstaller = new WebAppInstaller(context);
        if (!webAppInstaller.hasAppsToInstall()) {
            return;
        }

        String action = intent.getAction();
        if ("jp.co.velralio.isdk.sdkservice.system.SystemManager.NOTIFY_PANEL_BOOTED".equals(action)) {
            logger.debug("::onReceive {}", action);
            requestListOfInstalledWebApps(context);
        } else if ("jp.co.velralio.isdk.sdkservice.server.SYS_RES_WEB_APPLICATION_INFO".equals(action)) {
            // Drops responses whose PACKAGE_NAME extra is not this app's package name.
            if (!isBroadcastForThisApp(context, intent)) {
                return;
            }
            // A missing list becomes empty, so every configured app is treated as missing and gets
            // installed.
            List<String> installedAppIds = (List<String>) intent.getSerializableExtra("WEB_APP_NAMES");
            if (installedAppIds == null) {
                installedAppIds = new ArrayList<>();
            }
            logger.debug("::onReceive {}. installedWebApps: {}", action, installedAppIds);
            webAppInstaller.installMissingWebApps(installedAppIds);
        } else if ("jp.co.velralio.isdk.sdkservice.server.SYS_RES_INSTALL_WEB_APPLICATION".equals(action)) {
            if (!isBroadcastForThisApp(context, intent)) {
                return;
            }
            String reqId = intent.getStringExtra("REQUEST_ID");
            int err = intent.getIntExtra("ERROR_CODE", -1);
            boolean result = intent.getBooleanExtra("RESULT", false);
            logger.debug("::onReceive: {}, reqId: {}, result: {} , err: {}", action, reqId, result, err);
            handleErrorResultIfRequired(intent, webAppInstaller, reqId);
        }
    }

    private void requestListOfInstalledWebApps(Context context) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.server.REQ_WEB_APPLICATION_INFO");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        // The request ID is fixed. The response is matched by action and package name, not by this
        // ID.
        intent.putExtra("REQUEST_ID", "1");
        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
    }

    private boolean isBroadcastForThisApp(Context context, Intent intent) {
        return context.getPackageName().equals(intent.getStringExtra("PACKAGE_NAME"));
    }

    /**
     * Codes handled: 0 success, 1 invalid parameter, 2 already installed, 3 busy (retry), 4 other
     * failure. A missing code reads as -1, matches no branch, and only resets the count. For
     * example, three busy replies raise the count to 1, 2, 3, and a following 0 resets it to 0.
     */
    private static void handleErrorResultIfRequired(Intent intent, final WebAppInstaller webAppInstaller, final String reqId) {
        int err = intent.getIntExtra("ERROR_CODE", -1);
        if (err != 3) {
            retries = 0;
        }
        if (err == 0) {
            logger.info("install success.");
        } else if (err == 1) {
            logger.error("install fail. invalid parameter.");
        } else if (err == 2) {
            logger.debug("install fail. WebApp already installed");
        } else if (err == 3) {
            retries++;
            if (retries <= MAX_INSTALL_RETRIES) {
                logger.debug("install fail. Device busy and cannot process request right now. Retrying in {} ms. Retry count: {}", WAIT_BETWEEN_INSTALL_RETRY_MS, retries);
                // The wait and resend run on a pool thread so the receiver returns at once. reqId
                // can be resent directly because the install intent sets REQUEST_ID to the web app
                // ID, which is the key WebAppInstaller.install looks up.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    waitBeforeRetryingInstall();
                    webAppInstaller.install(reqId);
                });
            } else {
                logger.error("Web App installation failed after {}" + "attempts as server service is busy for very long period", MAX_INSTALL_RETRIES);
                retries = 0;
            }
        } else if (err == 4) {
            logger.info("install fail. the others err.");
        }
    }

    private static void waitBeforeRetryingInstall() {
        try {
            Thread.sleep(WAIT_BETWEEN_INSTALL_RETRY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
