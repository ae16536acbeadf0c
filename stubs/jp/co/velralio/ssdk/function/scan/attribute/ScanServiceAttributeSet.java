// Stand-in of the printer SDK: the scanner's state, one attribute per class.
package jp.co.velralio.ssdk.function.scan.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScanServiceAttributeSet {
    private final Map<Class<?>, ScanServiceAttribute> attributes = new LinkedHashMap<>();

    public ScanServiceAttributeSet(ScanServiceAttribute... attributes) {
        for (ScanServiceAttribute attribute : attributes) {
            this.attributes.put(attribute.getClass(), attribute);
        }
    }

    public ScanServiceAttribute get(Class<?> category) {
        return attributes.get(category);
    }

    public Collection<ScanServiceAttribute> getCollection() {
        return new ArrayList<>(attributes.values());
    }
}
