// Stand-in of the printer SDK: receives card-reader events.
package jp.co.velralio.ssdk.framework.cis;

import jp.co.velralio.ssdk.framework.type.CardInfo;
import jp.co.velralio.ssdk.framework.type.DeviceInfo;
import jp.co.velralio.ssdk.framework.type.PluginInfo;

public interface ICisEventListener {
    void onCardAttached(CardInfo cardInfo, String pluginName);

    void onCardDetached(CardInfo cardInfo, String pluginName);

    void onPluginStateChanged(PluginInfo pluginInfo, boolean isActive);

    void onDeviceStateChanged(DeviceInfo deviceInfo, boolean isAvailable);

    void onPinRequired(String pluginName);

    void onPinVerified(boolean pinResult, boolean cooled, String coolingEndDate, int remainCount);

    void onExclusiveLockStateChanged(int state, String pluginName, int reason);

    void onCardInfoReceived(boolean cardResult, String cardType, String serviceCode, byte[] cardBlocks, int errorCode);
}
