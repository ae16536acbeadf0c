// Stand-in of the printer SDK: a scan job's state, one attribute per class.
package jp.co.velralio.ssdk.function.scan.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScanJobAttributeSet {
    private final Map<Class<?>, ScanJobAttribute> attributes = new LinkedHashMap<>();

    public ScanJobAttributeSet(ScanJobAttribute... attributes) {
        for (ScanJobAttribute attribute : attributes) {
            this.attributes.put(attribute.getClass(), attribute);
        }
    }

    public ScanJobAttribute get(Class<?> category) {
        return attributes.get(category);
    }

    public Collection<ScanJobAttribute> getCollection() {
        return new ArrayList<>(attributes.values());
    }
}
