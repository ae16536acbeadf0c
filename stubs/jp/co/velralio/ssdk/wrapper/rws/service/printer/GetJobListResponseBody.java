// Stand-in of the printer SDK: the printer's job list.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

import java.util.ArrayList;
import java.util.List;

public class GetJobListResponseBody extends ArrayList<JobInfo> {
    GetJobListResponseBody(List<JobInfo> jobs) {
        super(jobs);
    }
}
