/*
 * Keeps a background service running. Each start request returns START_STICKY so Android recreates
 * the service after killing its process, and onDestroy immediately issues a new start for the same
 * service class.
 */
package com.brarorex.ricoh.ssdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlivePollingService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(AlivePollingService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("Starting");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startService(new Intent(getApplicationContext(), AlivePollingService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }
}
