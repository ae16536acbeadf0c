/*
 * Paper sizes a scanner can report, with the strings sent to the server. LEDGER is sent as "11X17"
 * rather than by its name.
 */
package com.brarorex.device.scan.capability;

public enum PaperSize implements ScannerCapabilityServerFormat {
    A3("A3"),
    A4("A4"),
    A5("A5"),
    LEDGER("11X17"),
    LEGAL("LEGAL"),
    LETTER("LETTER"),

    AUTO_SAME("AUTO_SAME"),
    AUTO_MIXED("AUTO_MIXED"),

    /**
     * The PMITC constants add an orientation suffix to the sheet name, _L for landscape and _P for
     * portrait.
     */
    PMITC_A3_LANDSCAPE("A3_L"),
    PMITC_A3_PORTRAIT("A3_P"),

    PMITC_LEDGER_LANDSCAPE("LEDGER_L"),
    PMITC_LEDGER_PORTRAIT("LEDGER_P"),

    PMITC_LEGAL_LANDSCAPE("LEGAL_L"),
    PMITC_LEGAL_PORTRAIT("LEGAL_P"),

    PMITC_A4_LANDSCAPE("A4_L"),
    PMITC_A4_PORTRAIT("A4_P"),

    PMITC_A5_LANDSCAPE("A5_L"),
    PMITC_A5_PORTRAIT("A5_P"),

    PMITC_LETTER_LANDSCAPE("LETTER_L"),
    PMITC_LETTER_PORTRAIT("LETTER_P");

    private final String value;

    PaperSize(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
