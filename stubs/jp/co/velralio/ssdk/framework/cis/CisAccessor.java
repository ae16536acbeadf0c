// Stand-in of the printer SDK: the card reader's service; registers the card types an app reads and sends card events.
package jp.co.velralio.ssdk.framework.cis;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

public class CisAccessor {
    public interface RegisterResultHandler {
        void onResult(boolean result, List<String> supportTypes, int errorCode);
    }

    private final Context context;

    public CisAccessor(Context context) {
        this.context = context;
    }

    public void register(ArrayList<String> types, RegisterResultHandler handler) {
        List<String> cardTypes = SdkService.getDevice().cardTypes;
        cardTypes.clear();
        cardTypes.addAll(types);
        handler.onResult(true, new ArrayList<>(cardTypes), 0);
    }

    /** The card reader read a card: apps that registered card types get the card event. */
    public static void attachCard(Context context, byte[] cardId, String pluginName) {
        if (SdkService.getDevice().cardTypes.isEmpty()) {
            return;
        }
        Intent intent = new Intent(CisEventReceiver.ACTION_CARD_ATTACHED);
        intent.putExtra(CisEventReceiver.EXTRA_CARD_ID, cardId);
        intent.putExtra(CisEventReceiver.EXTRA_PLUGIN_NAME, pluginName);
        context.sendBroadcast(intent);
    }
}
