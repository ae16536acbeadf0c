// Stand-in of the printer SDK: a failed scan request.
package jp.co.velralio.ssdk.function.scan.attribute;

public class ScanException extends Exception {
    public ScanException(String message) {
        super(message);
    }
}
