/*
 * Keeps a map from web app ID to a prebuilt install-request broadcast, and sends those broadcasts
 * for IDs not yet installed. The map is filled only in the constructor, and only for the MF build
 * flavor, with one entry pointing at a raw resource. In other flavors it stays empty and
 * hasAppsToInstall returns false. Several missing apps are sent one by one on a pool thread with a
 * pause between them; a single one is sent from the calling thread.
 */
package com.brarorex.ricoh.ssdk.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brarorex.device.AppMode;
import com.brarorex.ricoh.ssdk.BuildConfig;
import com.brarorex.ricoh.ssdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppInstaller {

    private static final Logger logger = LoggerFactory.getLogger(WebAppInstaller.class);

    private static final int WAIT_BETWEEN_INSTALLS_MS = 3000;

    /**
     * Each key also serves as both REQUEST_ID and WEB_APP_NAME in its intent, which lets a
     * result's request ID be fed back to install(String).
     */
    private final Map<String, Intent> webAppsToInstall = new HashMap<>();
    private final Context context;

    public WebAppInstaller(Context context) {
        this.context = context;

        // the remote configuration web app is only installed in MF mode
        if (AppMode.valueOf(BuildConfig.FLAVOR) == AppMode.MF) {
            // The ID is the decimal string form of this integer.
            final String RICOH_REMOTE_CONFIG_WEB_APP = String.valueOf(1711276062);
            webAppsToInstall.put(RICOH_REMOTE_CONFIG_WEB_APP, createInstallWebAppIntent(RICOH_REMOTE_CONFIG_WEB_APP, R.raw.ricohremoteconfig));
        }
    }

    void installMissingWebApps(List<String> installedWebAppNames) {
        // Works on a copy of the keys, so removals leave the map intact, and installed names not
        // in the map are ignored. For example, with map keys {A, B} and installed [B, C], only A
        // is sent, directly.
        List<String> webAppIdsToInstall = new ArrayList<>(webAppsToInstall.keySet());

        for (String id : installedWebAppNames) {
            if (webAppsToInstall.containsKey(id)) {
                webAppIdsToInstall.remove(id);
            }
        }

        if (webAppIdsToInstall.isEmpty()) {
            logger.debug("No web apps to install");
        } else if (webAppIdsToInstall.size() > 1) {
            install(webAppIdsToInstall);
        } else {
            install(webAppIdsToInstall.get(0));
        }
    }

    /**
     * Iterates the caller's list on a pool thread and pauses 3000 ms between sends, but not after
     * the last one. Two apps take one pause.
     */
    void install(final List<String> webAppIds) {

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            for (Iterator<String> iterator = webAppIds.iterator(); iterator.hasNext(); ) {
                String appId = iterator.next();
                install(appId);
                if (iterator.hasNext()) {
                    logger.debug("Waiting {} ms before installing next web app", WAIT_BETWEEN_INSTALLS_MS);
                    sleepBetweenInstalls();
                }
            }
        });
    }

    /**
     * An unknown ID is only logged. A known ID resends the same stored Intent object every time.
     */
    void install(String requestId) {
        if (!webAppsToInstall.containsKey(requestId)) {
            logger.error("Unable to install webapp {} as it does not exist in list of apps to install", requestId);
            return;
        }

        logger.debug("Installing webapp {}", requestId);

        Intent intent = webAppsToInstall.get(requestId);
        logger.debug("::sendBroadcast {}, intentExtras: {}", intent.getAction(), intent.getExtras());
        context.sendBroadcast(intent);
    }

    /**
     * RESOURCE_ID carries this package's raw resource ID for the web app package.
     */
    private Intent createInstallWebAppIntent(String webAppId, int resourceId) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.server.REQ_INSTALL_WEB_APPLICATION");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        intent.putExtra("REQUEST_ID", webAppId);
        intent.putExtra("WEB_APP_NAME", webAppId);
        intent.putExtra("RESOURCE_ID", resourceId);
        return intent;
    }

    private void sleepBetweenInstalls() {
        try {
            Thread.sleep(WAIT_BETWEEN_INSTALLS_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    boolean hasAppsToInstall() {
        return !webAppsToInstall.isEmpty();
    }
}
