// Stand-in of the printer SDK: one setting of a scan request.
package jp.co.velralio.ssdk.function.scan.attribute;

public interface ScanRequestAttribute {
    Class<?> getCategory();

    String getName();

    Object getValue();
}
