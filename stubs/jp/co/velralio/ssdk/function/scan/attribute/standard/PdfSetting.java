// Stand-in of the printer SDK: PDF options of a scan.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public class PdfSetting implements ScanRequestAttribute {
    private boolean highCompressionPdf;
    private boolean highCompressionPdfHiqualityMode;

    public void setHighCompressionPdf(boolean highCompressionPdf) {
        this.highCompressionPdf = highCompressionPdf;
    }

    public void setHighCompressionPdfHiqualityMode(boolean highCompressionPdfHiqualityMode) {
        this.highCompressionPdfHiqualityMode = highCompressionPdfHiqualityMode;
    }

    @Override
    public Class<?> getCategory() {
        return PdfSetting.class;
    }

    @Override
    public String getName() {
        return "pdfSetting";
    }

    @Override
    public Object getValue() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("highCompressionPdf", highCompressionPdf);
        value.put("highCompressionPdfHiqualityMode", highCompressionPdfHiqualityMode);
        return value;
    }
}
