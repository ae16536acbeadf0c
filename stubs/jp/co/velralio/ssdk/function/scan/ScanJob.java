// Stand-in of the printer SDK: one scan job on the device's scanner.
package jp.co.velralio.ssdk.function.scan;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.common.SmartSDKApplication;
import jp.co.velralio.ssdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSide;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobFilingInfo;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobScanningInfo;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobState;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReasons;
import jp.co.velralio.ssdk.function.scan.attribute.standard.StoreTemporarySetting;
import jp.co.velralio.ssdk.function.scan.event.ScanJobEvent;
import jp.co.velralio.ssdk.function.scan.event.ScanJobListener;

public class ScanJob {
    private final List<ScanJobListener> listeners = new CopyOnWriteArrayList<>();
    private static final long PAGE_MILLIS = 100;

    /** The device's event thread for this job: batches, the end of the job and its cancel run here in turn. */
    private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scan-job-events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ScanRequestAttributeSet request;
    private String jobId;
    private int scanned;
    private int counted;

    public void addScanJobListener(ScanJobListener listener) {
        listeners.add(listener);
    }

    /** Checks the settings against the scanner's supported values without scanning. */
    public void verify(ScanRequestAttributeSet attributes) throws ScanException {
        ScanService service = ScanService.getService();
        for (ScanRequestAttribute attribute : attributes.getCollection()) {
            Object supported = service.getSupportedValues(attribute.getCategory());
            if (supported instanceof Collection && !((Collection<?>) supported).contains(attribute)
                    && !((Collection<?>) supported).contains(attribute.getValue())) {
                throw new ScanAttributeException("Unsupported " + attribute.getName() + ": " + attribute.getValue(),
                        attribute.getName());
            }
        }
        Object color = attributes.get(ScanColor.class);
        if (isOneFilePerPage(attributes) && (color == ScanColor.MONOCHROME_TEXT || color == ScanColor.MONOCHROME_TEXT_PHOTO)) {
            // JPEG holds grey or colour pages only.
            throw new ScanAttributeException("JPEG cannot hold black and white pages", "scanColor_fileFormat");
        }
    }

    /** Starts the job; its events then go to the listeners. */
    public void scan(ScanRequestAttributeSet attributes) throws ScanException {
        verify(attributes);
        if (!ScanService.getService().startJob(this)) {
            throw new ScanResponseException(409, Collections.singletonMap("error.cannot_accept_now", "scanner"));
        }
        request = attributes;
        jobId = ScanService.getService().nextJobId();
        events.execute(this::scanBatch);
    }

    public void continueScanJob(ScanRequestAttributeSet attributes) throws ScanException {
        checkCurrent();
        for (ScanRequestAttribute attribute : attributes.getCollection()) {
            request.add(attribute);
        }
        events.execute(this::scanBatch);
    }

    public void endScanJob() throws ScanException {
        checkCurrent();
        ScanService.getService().endJob(this);
        events.execute(this::fileJob);
    }

    public void cancelScanJob() throws ScanException {
        checkCurrent();
        ScanService.getService().endJob(this);
        events.execute(() -> {
            ScanJobEvent event = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.CANCELED));
            for (ScanJobListener listener : listeners) {
                listener.jobCanceled(event);
            }
        });
        events.shutdown();
    }

    /**
     * Scans the originals placed on the scanner, both sides of each when two-sided originals are chosen,
     * then stops to wait for more or for what stopped it.
     */
    private void scanBatch() {
        ScanService.Originals originals = ScanService.getService().takeOriginals();
        Object size = request.get(OriginalSize.class);
        if (originals.fault == ScanJobStateReason.CANNOT_DETECT_ORIGINAL_SIZE
                && (size == OriginalSize.AUTO || size == OriginalSize.MIXED)) {
            // The originals stay on the scanner until a size is chosen.
            ScanService.getService().placeOriginals(originals.pages, originals.fault);
            stop(ScanJobStateReason.CANNOT_DETECT_ORIGINAL_SIZE);
            return;
        }
        // A two-sided original gives a page for each side.
        int sides = request.get(OriginalSide.class) == OriginalSide.TOP_TO_TOP ? 2 : 1;
        for (int page = 1; page <= originals.pages; page++) {
            if (page == originals.pages && originals.fault == ScanJobStateReason.SCANNER_JAM) {
                // The jammed page is taken out and placed again.
                ScanService.getService().placeOriginals(1, null);
                stop(originals.fault);
                return;
            } else if (page == originals.pages && originals.fault == ScanJobStateReason.MEMORY_OVER) {
                stop(originals.fault);
                return;
            }
            for (int side = 1; side <= sides; side++) {
                try {
                    Thread.sleep(PAGE_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!ScanService.getService().isCurrentJob(this)) {
                    return;
                }
                scanned++;
                ScanJobEvent event = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.PROCESSING,
                        new ScanJobScanningInfo(ScanJobState.PROCESSING, scanned),
                        new ScanJobFilingInfo(isOneFilePerPage() ? scanned : 1, null, null, null, null)));
                for (ScanJobListener listener : listeners) {
                    listener.jobProcessing(event);
                }
            }
        }
        stop(ScanJobStateReason.WAIT_FOR_NEXT_ORIGINAL_AND_CONTINUE);
    }

    private void stop(ScanJobStateReason reason) {
        if (!ScanService.getService().isCurrentJob(this)) {
            return;
        }
        if (scanned > counted) {
            countPages(scanned - counted);
            counted = scanned;
        }
        ScanJobEvent event = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.PROCESSING_STOPPED,
                new ScanJobScanningInfo(ScanJobState.PROCESSING_STOPPED, scanned), new ScanJobStateReasons(reason)));
        for (ScanJobListener listener : listeners) {
            listener.jobProcessingStop(event);
        }
    }

    /**
     * Ends the job: the scanned pages are written as files, into the requested temporary folder on
     * the HDD when there is one, otherwise into the scanner's memory, served by the web API.
     */
    private void fileJob() {
        ScanJobEvent pending = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.PENDING,
                new ScanJobScanningInfo(ScanJobState.COMPLETED, scanned)));
        for (ScanJobListener listener : listeners) {
            listener.jobPending(pending);
        }
        if (scanned == 0) {
            events.shutdown();
            return;
        }
        ScanRequestAttribute store = request.get(StoreTemporarySetting.class);
        ScanJobFilingInfo filingInfo;
        try {
            File folder = store != null ? new File((String) store.getValue(), jobId)
                    : Files.createTempDirectory("scanner-job-" + jobId + "-").toFile();
            List<String> names = writeFiles(folder);
            List<String> rotate = new ArrayList<>(Collections.nCopies(names.size(), "0"));
            String fileUri = ScanService.getService().fileJobFolder(jobId, folder);
            filingInfo = store != null ? new ScanJobFilingInfo(names.size(), null, folder.getPath(), names, rotate)
                    : new ScanJobFilingInfo(names.size(), fileUri, null, null, null);
        } catch (IOException e) {
            ScanJobEvent aborted = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.ABORTED,
                    new ScanJobStateReasons(ScanJobStateReason.MEMORY_OVER)));
            for (ScanJobListener listener : listeners) {
                listener.jobAborted(aborted);
            }
            events.shutdown();
            return;
        }
        ScanJobEvent completed = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.COMPLETED,
                new ScanJobScanningInfo(ScanJobState.COMPLETED, scanned), filingInfo));
        for (ScanJobListener listener : listeners) {
            listener.jobCompleted(completed);
        }
        events.shutdown();
    }

    /** Reports the pages scanned to the device's usage counting, as one scan event. */
    private void countPages(int pages) {
        String size = "iso_a4";
        for (MediaSizeName name : MediaSizeName.values()) {
            if (request.get(OriginalSize.class) != null && name.getValue().equals(request.get(OriginalSize.class).getValue())) {
                size = name.name().toLowerCase();
            }
        }
        Object color = request.get(ScanColor.class);
        boolean colour = color == ScanColor.COLOR_TEXT_PHOTO || color == ScanColor.AUTO_COLOR;
        try {
            SdkService.reportUse(SmartSDKApplication.mApplicationContext, 1, pages, size,
                    request.get(OriginalSide.class) == OriginalSide.TOP_TO_TOP, colour);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot count the scanned pages", e);
        }
    }

    private boolean isOneFilePerPage() {
        return isOneFilePerPage(request);
    }

    private static boolean isOneFilePerPage(ScanRequestAttributeSet request) {
        ScanRequestAttribute setting = request.get(FileSetting.class);
        Map<?, ?> file = setting == null ? Collections.emptyMap() : (Map<?, ?>) setting.getValue();
        return file.get("fileFormat") == FileSetting.FileFormat.TIFF_JPEG && !Boolean.TRUE.equals(file.get("multiPageFormat"));
    }

    /** Writes the pages: one PDF, one multi-page TIFF, or a JPEG for each page. */
    private List<String> writeFiles(File folder) throws IOException {
        Files.createDirectories(folder.toPath());
        List<String> names = new ArrayList<>();
        Map<?, ?> file = (Map<?, ?>) request.get(FileSetting.class).getValue();
        if (file.get("fileFormat") == FileSetting.FileFormat.PDF) {
            names.add("scan.pdf");
            Files.write(new File(folder, "scan.pdf").toPath(), pdf(scanned));
        } else if (isOneFilePerPage()) {
            for (int page = 1; page <= scanned; page++) {
                String name = String.format("scan-%03d.jpg", page);
                names.add(name);
                ImageIO.write(image(page), "jpg", new File(folder, name));
            }
        } else {
            names.add("scan.tif");
            ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(folder, "scan.tif"))) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                for (int page = 1; page <= scanned; page++) {
                    writer.writeToSequence(new IIOImage(image(page), null, null), null);
                }
                writer.endWriteSequence();
            } finally {
                writer.dispose();
            }
        }
        return names;
    }

    /** A plain white page with as many black bars at its top as its number. */
    private static BufferedImage image(int page) {
        BufferedImage image = new BufferedImage(210, 297, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < 297; y++) {
            for (int x = 0; x < 210; x++) {
                boolean bar = x >= 20 && x < 120 && y >= 20 && y < 20 + 12 * page && (y - 20) % 12 < 8;
                raster.setSample(x, y, 0, bar ? 0 : 255);
            }
        }
        return image;
    }

    /** A PDF of plain A4 pages, each with as many black bars at its top as its number. */
    private static byte[] pdf(int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        for (int page = 1; page <= pages; page++) {
            StringBuilder content = new StringBuilder();
            for (int bar = 0; bar < page; bar++) {
                content.append("50 ").append(790 - 20 * bar).append(" 280 12 re f\n");
            }
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void checkCurrent() throws ScanResponseException {
        if (!ScanService.getService().isCurrentJob(this)) {
            throw new ScanResponseException(404, Collections.singletonMap("error.job_not_found", "job"));
        }
    }
}
