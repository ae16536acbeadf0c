// Stand-in of the printer SDK: the scanner refused a request, with an HTTP-like status and error map.
package jp.co.velralio.ssdk.function.scan.attribute;

import java.util.Collections;
import java.util.Map;

public class ScanResponseException extends ScanException {
    private final int statusCode;
    private final Map<String, String> errors;

    public ScanResponseException(int statusCode, Map<String, String> errors) {
        super("Scan service answered " + statusCode + " " + errors);
        this.statusCode = statusCode;
        this.errors = errors == null ? Collections.<String, String>emptyMap() : errors;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
