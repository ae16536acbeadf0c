// Stand-in of the printer SDK: the output exit of wide-format scanners, which this device lacks.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

public final class OriginalOutputExit {
    private OriginalOutputExit() {
    }
}
