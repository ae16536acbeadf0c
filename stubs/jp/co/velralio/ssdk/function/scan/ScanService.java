// Stand-in of the printer SDK: the device's scanner service, holding the scanner's state and supported settings in memory.
package jp.co.velralio.ssdk.function.scan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.common.impl.AsyncConnectState;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanServiceAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OccuredErrorLevel;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanDevice;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobStateReason;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanResolution;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScannerState;
import jp.co.velralio.ssdk.function.scan.event.ScanServiceAttributeEvent;
import jp.co.velralio.ssdk.function.scan.event.ScanServiceAttributeListener;
import jp.co.velralio.ssdk.function.scan.supported.FileSettingSupported;

public class ScanService {
    private static final ScanService service = new ScanService();
    private static final AsyncConnectState CONNECTED =
            new AsyncConnectState(AsyncConnectState.STATE.CONNECTED, AsyncConnectState.ERROR_CODE.NO_ERROR);

    private final List<ScanServiceAttributeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> supportedValues = new LinkedHashMap<>();
    private volatile ScanServiceAttributeSet attributes =
            new ScanServiceAttributeSet(ScannerState.IDLE, OccuredErrorLevel.NO_ERROR);
    private volatile ScanJob currentJob;
    private final AtomicInteger jobIds = new AtomicInteger();
    private final Map<String, File> jobFolders = new ConcurrentHashMap<>();
    private Originals originals = new Originals(0, null);
    private HttpServer webApi;

    private ScanService() {
        supportedValues.put(ScanColor.class, Arrays.asList(ScanColor.values()));
        supportedValues.put(ScanDevice.class, Arrays.asList(ScanDevice.values()));
        List<String> sizes = new ArrayList<>();
        for (MediaSizeName size : MediaSizeName.values()) {
            sizes.add(size.getValue());
        }
        sizes.add(OriginalSize.AUTO.getValue());
        sizes.add(OriginalSize.MIXED.getValue());
        supportedValues.put(OriginalSize.class, sizes);
        supportedValues.put(ScanResolution.class, Arrays.asList(ScanResolution.values()));
        supportedValues.put(FileSetting.class,
                new FileSettingSupported(FileSetting.FileFormat.PDF, FileSetting.FileFormat.TIFF_JPEG));
    }

    public static ScanService getService() {
        return service;
    }

    public ScanServiceAttributeSet getAttributes() {
        return attributes;
    }

    public AsyncConnectState addScanServiceAttributeListener(ScanServiceAttributeListener listener) {
        listeners.add(listener);
        return CONNECTED;
    }

    public boolean removeScanServiceAttributeListener(ScanServiceAttributeListener listener) {
        return listeners.remove(listener);
    }

    public AsyncConnectState getAsyncConnectState() {
        return CONNECTED;
    }

    public Object getSupportedAttributeValues(Class<? extends ScanRequestAttribute> category) throws ScanResponseException {
        return getSupportedValues(category);
    }

    /** Supported types of attributes that have no value list; this scanner has none. */
    public Object getSupportedAttributeType(Class<?> category) throws ScanResponseException {
        checkAvailable();
        return null;
    }

    public Collection<?> getSupportedAttributeCategories() throws ScanResponseException {
        checkAvailable();
        return Collections.unmodifiableSet(supportedValues.keySet());
    }

    /** Changes the scanner's state and tells the listeners, as the device does. */
    public void updateAttributes(ScanServiceAttributeSet attributes) {
        this.attributes = attributes;
        ScanServiceAttributeEvent event = new ScanServiceAttributeEvent(attributes);
        for (ScanServiceAttributeListener listener : listeners) {
            listener.attributeUpdate(event);
        }
    }

    /**
     * Places originals on the scanner, as the user does, for the next batch: a count of sheets (each
     * gives two pages when two-sided originals are chosen) and what goes wrong with them, if anything
     * (SCANNER_JAM: the last sheet jams; MEMORY_OVER: the last sheet does not fit in memory;
     * CANNOT_DETECT_ORIGINAL_SIZE: their size cannot be detected).
     */
    public synchronized void placeOriginals(int pages, ScanJobStateReason fault) {
        originals = new Originals(pages, fault);
    }

    synchronized Originals takeOriginals() {
        Originals taken = originals;
        originals = new Originals(0, null);
        return taken;
    }

    static final class Originals {
        final int pages;
        final ScanJobStateReason fault;

        Originals(int pages, ScanJobStateReason fault) {
            this.pages = pages;
            this.fault = fault;
        }
    }

    String nextJobId() {
        return String.valueOf(jobIds.incrementAndGet());
    }

    /** Files a finished job's folder, whose files the web API then serves (GET ?pageNo=n) and deletes. */
    String fileJobFolder(String jobId, File folder) {
        jobFolders.put(jobId, folder);
        return "http://127.0.0.1:" + getWebApiPort() + "/rws/service/scanner/jobs/" + jobId + "/file";
    }

    /** Port of the device's web API on the loopback address, started on first use. */
    public synchronized int getWebApiPort() {
        if (webApi == null) {
            try {
                webApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the device web API", e);
            }
            webApi.createContext("/rws/service/scanner/jobs/", this::handleJobFile);
            webApi.start();
        }
        return webApi.getAddress().getPort();
    }

    private void handleJobFile(HttpExchange exchange) throws IOException {
        // /rws/service/scanner/jobs/<job id>/file
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File folder = parts.length == 7 && parts[6].equals("file") ? jobFolders.get(parts[5]) : null;
        File[] files = folder == null ? null : folder.listFiles();
        String query = exchange.getRequestURI().getQuery();
        int page = query != null && query.startsWith("pageNo=") ? Integer.parseInt(query.substring(7)) : 1;
        byte[] body = new byte[0];
        int status = 404;
        if (files != null && exchange.getRequestMethod().equals("DELETE")) {
            for (File file : files) {
                file.delete();
            }
            folder.delete();
            jobFolders.remove(parts[5]);
            status = 200;
        } else if (files != null && exchange.getRequestMethod().equals("GET") && page >= 1 && page <= files.length) {
            Arrays.sort(files);
            body = Files.readAllBytes(files[page - 1].toPath());
            exchange.getResponseHeaders().set("X-Rotate", "0");
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    Object getSupportedValues(Class<?> category) throws ScanResponseException {
        checkAvailable();
        return supportedValues.get(category);
    }

    synchronized boolean startJob(ScanJob job) {
        if (currentJob != null || !ScannerState.IDLE.equals(attributes.get(ScannerState.class))) {
            return false;
        }
        currentJob = job;
        updateAttributes(new ScanServiceAttributeSet(ScannerState.PROCESSING, OccuredErrorLevel.NO_ERROR));
        return true;
    }

    synchronized boolean isCurrentJob(ScanJob job) {
        return currentJob == job;
    }

    synchronized void endJob(ScanJob job) {
        if (currentJob == job) {
            currentJob = null;
            updateAttributes(new ScanServiceAttributeSet(ScannerState.IDLE, OccuredErrorLevel.NO_ERROR));
        }
    }

    void checkAvailable() throws ScanResponseException {
        if (!SdkService.getDevice().hasScanner) {
            throw new ScanResponseException(503, Collections.singletonMap("error.service_unavailable", "scanner"));
        }
    }
}
