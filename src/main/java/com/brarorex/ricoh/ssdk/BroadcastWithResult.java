package com.brarorex.ricoh.ssdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.android.common.SynchronousOrderedBroadcast;

public class BroadcastWithResult {
    private static final int MAX_WAIT_FOR_RESULT_MS = 5000;

    /**
     * Sends an ordered broadcast and blocks until the result is received (or times out).
     *
     * @param intent  the intent to broadcast
     * @param context the context used for sending the broadcast
     * @return the boolean {@code RESULT} extra of the result data, or false if none was received
     */
    public boolean send(Intent intent, Context context) {
        final Bundle data = new Bundle();
        // The time suffix gives each call its own name. If the receiver is never called, data
        // stays empty and RESULT reads as false.
        new SynchronousOrderedBroadcast(MAX_WAIT_FOR_RESULT_MS, "broadcast-with-result-" + System.currentTimeMillis(),
                (context1, intent1, bundle) -> data.putAll(bundle))
                .send(intent, context);
        return data.getBoolean("RESULT");
    }
}
