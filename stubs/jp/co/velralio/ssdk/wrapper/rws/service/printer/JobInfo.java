// Stand-in of the printer SDK: one print job on the device.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

public class JobInfo {
    private final String jobStatus;
    private final String userName;

    /** jobStatus is pending, processing, processing_stopped or completed. */
    public JobInfo(String jobStatus, String userName) {
        this.jobStatus = jobStatus;
        this.userName = userName;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public String getUserName() {
        return userName;
    }
}
