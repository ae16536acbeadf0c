// Stand-in of the printer SDK: the device's scanner service, holding the scanner's state and supported settings in memory.
package jp.co.velralio.ssdk.function.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
