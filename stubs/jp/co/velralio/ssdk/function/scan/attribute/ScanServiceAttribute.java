// Stand-in of the printer SDK: one piece of the scanner's state.
package jp.co.velralio.ssdk.function.scan.attribute;

public interface ScanServiceAttribute {
}
