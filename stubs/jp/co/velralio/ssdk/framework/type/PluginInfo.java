// Stand-in of the printer SDK: a card-reader plug-in.
package jp.co.velralio.ssdk.framework.type;

import java.util.List;

public class PluginInfo {
    private final List<String> supportTypes;

    public PluginInfo(List<String> supportTypes) {
        this.supportTypes = supportTypes;
    }

    public List<String> getSupportTypes() {
        return supportTypes;
    }
}
