// Stand-in of the printer SDK: a scan request with settings the scanner does not support.
package jp.co.velralio.ssdk.function.scan.attribute;

public class ScanAttributeException extends ScanException {
    private final String unsupportedAttributes;

    public ScanAttributeException(String message) {
        this(message, null);
    }

    public ScanAttributeException(String message, String unsupportedAttributes) {
        super(message);
        this.unsupportedAttributes = unsupportedAttributes;
    }

    public String getUnsupportedAttributes() {
        return unsupportedAttributes;
    }
}
