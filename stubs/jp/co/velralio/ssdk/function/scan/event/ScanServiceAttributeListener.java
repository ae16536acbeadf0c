// Stand-in of the printer SDK: receives changes of the scanner's state.
package jp.co.velralio.ssdk.function.scan.event;

public interface ScanServiceAttributeListener {
    void attributeUpdate(ScanServiceAttributeEvent event);
}
