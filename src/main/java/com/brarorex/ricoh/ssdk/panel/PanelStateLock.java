/*
 * Sends broadcasts that lock and unlock the panel sleep state on behalf of the calling app, and
 * both carry the same package name and panel state extras. lockSleep hands its intent to
 * BroadcastWithResult and returns the boolean that send reports, while unlockSleep sends its
 * intent without waiting for any result. Both public methods synchronize on the instance, so a
 * lock and an unlock from different threads run one after the other.
 */
package com.brarorex.ricoh.ssdk.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.ricoh.ssdk.BroadcastWithResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelStateLock
{
	private static final Logger logger = LoggerFactory.getLogger(PanelStateLock.class);
	
	private final BroadcastWithResult broadcastWithResult = new BroadcastWithResult();
	
	public synchronized boolean lockSleep(Context context)
	{
		logger.debug("Locking panel sleep state");
		Intent intent = createSleepIntent("jp.co.velralio.isdk.sdkservice.panel.LOCK_PANEL_STATE", context);
		boolean result = broadcastWithResult.send(intent, context);
		
		logger.debug("Result of lock panel sleep state broadcast = {}", result);
		return result;
	}
	
	public synchronized void unlockSleep(Context context)
	{
        Intent intent = createSleepIntent("jp.co.velralio.isdk.sdkservice.panel.UNLOCK_PANEL_STATE", context);
        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);
        logger.debug("Unlocked panel sleep state");
	}
	
	/**
	 * Lock and unlock differ only in the action, so an unlock always names the same package and
	 * state value as the matching lock.
	 */
	private Intent createSleepIntent(String action, Context context)
	{
        Intent intent = new Intent(action);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        intent.putExtra("PANEL_STATE", 2);
        return intent;
	}
}
