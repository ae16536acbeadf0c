// Stand-in of the printer SDK: one scan job on the device's scanner.
package jp.co.velralio.ssdk.function.scan;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.ssdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobState;
import jp.co.velralio.ssdk.function.scan.event.ScanJobEvent;
import jp.co.velralio.ssdk.function.scan.event.ScanJobListener;

public class ScanJob {
    private final List<ScanJobListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ScanRequestAttributeSet request;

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
    }

    /** Starts the job; its events then go to the listeners. */
    public void scan(ScanRequestAttributeSet attributes) throws ScanException {
        verify(attributes);
        if (!ScanService.getService().startJob(this)) {
            throw new ScanResponseException(409, Collections.singletonMap("error.cannot_accept_now", "scanner"));
        }
        request = attributes;
    }

    public void continueScanJob(ScanRequestAttributeSet attributes) throws ScanException {
        checkCurrent();
        for (ScanRequestAttribute attribute : attributes.getCollection()) {
            request.add(attribute);
        }
    }

    public void endScanJob() throws ScanException {
        checkCurrent();
        ScanService.getService().endJob(this);
    }

    public void cancelScanJob() throws ScanException {
        checkCurrent();
        ScanService.getService().endJob(this);
        ScanJobEvent event = new ScanJobEvent(new ScanJobAttributeSet(ScanJobState.CANCELED));
        for (ScanJobListener listener : listeners) {
            listener.jobCanceled(event);
        }
    }

    private void checkCurrent() throws ScanResponseException {
        if (!ScanService.getService().isCurrentJob(this)) {
            throw new ScanResponseException(404, Collections.singletonMap("error.job_not_found", "job"));
        }
    }
}
