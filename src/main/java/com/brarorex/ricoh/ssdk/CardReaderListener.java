/*
 * Reacts to card reader events from the SSDK card service, and register must run first to hook
 * this listener up. When a card is attached, the shared system reset timer is restarted and the
 * card id is turned into a string: hex in MF mode, raw text otherwise. That string goes to the
 * authentication controller on a new thread. The other callbacks only log.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;

import com.brarorex.device.AppMode;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.controller.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.ssdk.framework.cis.CisAccessor;
import jp.co.velralio.ssdk.framework.cis.CisEventReceiver;
import jp.co.velralio.ssdk.framework.cis.ICisEventListener;
import jp.co.velralio.ssdk.framework.type.CardInfo;
import jp.co.velralio.ssdk.framework.type.DeviceInfo;
import jp.co.velralio.ssdk.framework.type.PluginInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CardReaderListener implements ICisEventListener {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderListener.class);
    /**
     * Technology names passed to the accessor at registration; Arrays.asList gives a fixed-size
     * list, so register copies it into an ArrayList.
     */
    private static final List<String> supportTypes = Arrays.asList("IsoDep", "MifareClassic", "MifareUltralight", "NfcA",
            "NfcB", "NfcF", "NfcV", "KSR");
    private final Context context;
    private final SystemReset systemReset;

    CardReaderListener(Context context, SystemReset systemReset) {
        this.context = context;
        this.systemReset = systemReset;
    }

    void register(Context context) {
        // The receiver forwards card service broadcasts to the ICisEventListener callbacks below;
        // without registering it, no card events arrive.
        CisEventReceiver receiver = new CisEventReceiver(this);
        context.registerReceiver(receiver, receiver.getFilter());

        CisAccessor accessor = new CisAccessor(context);
        // The registration result comes back through the handler and is only logged, so a failed
        // registration leaves the app without card events but raises no error.
        accessor.register(new ArrayList<String>(supportTypes), logResultHandler());
    }

    private CisAccessor.RegisterResultHandler logResultHandler() {
        return (result, supportTypes1, errorCode) ->
                logger.debug("Registered: result={} cardTypes={} errorCode={}", result, supportTypes1, errorCode);
    }

    public void onCardAttached(final CardInfo cardInfo, String pluginName) {
        logger.debug("Card attached");
        // Restarted on the callback thread before authentication begins.
        systemReset.restartTimer(context);
        // Authentication runs on its own thread so the callback returns at once; a new thread is
        // created per attach, so two quick attaches can authenticate concurrently.
        new Thread() {
            @Override
            public void run() {
                String cardNumber = getCardNumber(cardInfo);
                AuthenticationController.getInstance().initiateCardAuthentication(cardNumber);
            }
        }.start();
    }

    public void onCardDetached(CardInfo cardInfo, String pluginName) {
        logger.debug("Card detached");
    }

    public void onPluginStateChanged(PluginInfo pluginInfo, boolean isActive) {
        logger.debug("Plugin state changed: supportTypes={}, available={}",
                pluginInfo.getSupportTypes(), isActive);
    }

    public void onDeviceStateChanged(DeviceInfo deviceInfo, boolean isAvailable) {
        logger.debug("Device state changed: supportTypes={}, plugged={}", deviceInfo.getSupportTypes(), isAvailable);
    }

    public void onPinRequired(String pluginName) {
        logger.debug("PIN required");
    }

    public void onPinVerified(boolean pinResult, boolean cooled, String cooling_end_date, int remain_count) {
        logger.debug("PIN verified");
    }

    public void onExclusiveLockStateChanged(int state, String pluginName, int reason) {
        logger.debug("Exclusive lock state changed");
    }

    public void onCardInfoReceived(boolean cardResult, String cardType, String serviceCode, byte[] cardBlocks,
            int error_code) {
        logger.debug("Card info received");
    }

    private static String getCardNumber(CardInfo cardInfo) {
        // In MF mode the id bytes become lowercase hex, for example {0x0A, 0xFF} gives "0aff";
        // otherwise they are decoded as text with the platform default charset.
        return Controller.getInstance().getAppMode() == AppMode.MF ? byteToHex(cardInfo.getCardId()) : new String(cardInfo.getCardId());
    }

    private static String byteToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte element : data) {
            // Masking with 0xff stops sign extension, so byte -1 yields "ff" rather than
            // "ffffffff".
            String encData = Integer.toHexString(element & 0xff);
            // Single-digit values get a leading zero so each byte is two characters, for example 5
            // gives "05".
            if (encData.length() == 1) {
                sb.append("0");
            }
            sb.append(encData);
        }
        return sb.toString();
    }
}
