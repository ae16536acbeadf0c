// Stand-in of the printer SDK: how many seconds a stopped job waits before it is cancelled.
package jp.co.velralio.ssdk.function.scan.attribute.standard;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public final class JobStoppedTimeoutPeriod implements ScanRequestAttribute {
    private final int value;

    public JobStoppedTimeoutPeriod(int value) {
        this.value = value;
    }

    @Override
    public Class<?> getCategory() {
        return JobStoppedTimeoutPeriod.class;
    }

    @Override
    public String getName() {
        return "jobStoppedTimeoutPeriod";
    }

    @Override
    public Object getValue() {
        return value;
    }
}
