// Stand-in of the printer SDK: the settings of a scan request.
package jp.co.velralio.ssdk.function.scan.attribute;

import java.util.Collection;

public interface ScanRequestAttributeSet {
    /** Adds or replaces the attribute of its category; null is ignored. */
    void add(ScanRequestAttribute attribute);

    ScanRequestAttribute get(Class<?> category);

    Collection<ScanRequestAttribute> getCollection();
}
