/*
 * Singleton that controls whether the operation panel may enter sleep for this app, plugging into
 * LockableDeviceTransition's prevent and allow hooks. Preventing sends LOCK_PANEL_STATE through
 * BroadcastWithResult and returns its boolean outcome. Allowing sends UNLOCK_PANEL_STATE as a
 * plain broadcast with no result. Both intents carry the package name and PANEL_STATE 2, the SLEEP
 * code in PanelState.
 */
package com.brarorex.ricoh.ssdk.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.ricoh.ssdk.BroadcastWithResult;
import com.brarorex.ricoh.ssdk.LockableDeviceTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelSleep extends LockableDeviceTransition
{
    private static final Logger logger = LoggerFactory.getLogger(PanelSleep.class);

    private final BroadcastWithResult broadcastWithResult = new BroadcastWithResult();
    private static PanelSleep instance;

    private PanelSleep()
    {
    }

    /**
     * Synchronized lazy creation, so concurrent callers always share one instance.
     */
    public static synchronized PanelSleep getInstance()
    {
        if (instance == null)
        {
            instance = new PanelSleep();
        }
        return instance;
    }

    @Override
    protected boolean sendPreventBroadcast(Context context)
    {
        Intent intent = createSleepIntent(context, "jp.co.velralio.isdk.sdkservice.panel.LOCK_PANEL_STATE");
        return broadcastWithResult.send(intent, context);
    }

    @Override
    protected void sendAllowBroadcast(Context context)
    {
        Intent intent = createSleepIntent(context, "jp.co.velralio.isdk.sdkservice.panel.UNLOCK_PANEL_STATE");

        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    private Intent createSleepIntent(Context context,
                                                    String action)
    {
        Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        // 2 equals PanelState.SLEEP, so lock and unlock both target the sleep state.
        intent.putExtra("PANEL_STATE", 2);
        return intent;
    }

    /**
     * Releases any sleep lock for this package at app start by sending the unlock broadcast
     * directly.
     */
    public void onAppStart(Context context)
    {
        this.sendAllowBroadcast(context);
    }
}
