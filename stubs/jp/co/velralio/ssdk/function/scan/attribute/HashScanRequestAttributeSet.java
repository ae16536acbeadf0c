// Stand-in of the printer SDK: scan request settings kept one per category.
package jp.co.velralio.ssdk.function.scan.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class HashScanRequestAttributeSet implements ScanRequestAttributeSet {
    private final Map<Class<?>, ScanRequestAttribute> attributes = new LinkedHashMap<>();

    @Override
    public void add(ScanRequestAttribute attribute) {
        if (attribute != null) {
            attributes.put(attribute.getCategory(), attribute);
        }
    }

    @Override
    public ScanRequestAttribute get(Class<?> category) {
        return attributes.get(category);
    }

    @Override
    public Collection<ScanRequestAttribute> getCollection() {
        return new ArrayList<>(attributes.values());
    }
}
