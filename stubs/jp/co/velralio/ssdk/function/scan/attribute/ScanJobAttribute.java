// Stand-in of the printer SDK: one piece of a scan job's state.
package jp.co.velralio.ssdk.function.scan.attribute;

public interface ScanJobAttribute {
}
