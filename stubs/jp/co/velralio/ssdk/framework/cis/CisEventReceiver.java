// Stand-in of the printer SDK: turns the card reader's broadcasts into listener calls.
package jp.co.velralio.ssdk.framework.cis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.velralio.ssdk.framework.type.CardInfo;

public class CisEventReceiver extends BroadcastReceiver {
    public static final String ACTION_CARD_ATTACHED = "jp.co.velralio.ssdk.framework.cis.CARD_ATTACHED";
    public static final String EXTRA_CARD_ID = "CARD_ID";
    public static final String EXTRA_PLUGIN_NAME = "PLUGIN_NAME";

    private final ICisEventListener listener;

    public CisEventReceiver(ICisEventListener listener) {
        this.listener = listener;
    }

    public IntentFilter getFilter() {
        return new IntentFilter(ACTION_CARD_ATTACHED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CARD_ATTACHED.equals(intent.getAction())) {
            listener.onCardAttached(new CardInfo(intent.getByteArrayExtra(EXTRA_CARD_ID)),
                    intent.getStringExtra(EXTRA_PLUGIN_NAME));
        }
    }
}
