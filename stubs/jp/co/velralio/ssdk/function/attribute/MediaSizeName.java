// Stand-in of the printer SDK: paper sizes with the names the scan service uses.
package jp.co.velralio.ssdk.function.attribute;

public enum MediaSizeName {
    ISO_A3("a3"),
    ISO_A3_LANDSCAPE("a3_landscape"),
    ISO_A4("a4"),
    ISO_A4_LANDSCAPE("a4_landscape"),
    ISO_A5("a5"),
    ISO_A5_LANDSCAPE("a5_landscape"),
    NA_LETTER("letter"),
    NA_LETTER_LANDSCAPE("letter_landscape"),
    NA_LEGAL("legal"),
    NA_LEGAL_LANDSCAPE("legal_landscape"),
    SIZE_11X17("11x17"),
    SIZE_11X17_LANDSCAPE("11x17_landscape");

    private final String value;

    MediaSizeName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
