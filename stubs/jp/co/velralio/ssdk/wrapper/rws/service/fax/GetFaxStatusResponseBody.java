// Stand-in of the printer SDK: the fax unit's status.
package jp.co.velralio.ssdk.wrapper.rws.service.fax;

import java.util.ArrayList;
import java.util.List;

public class GetFaxStatusResponseBody {
    public static class FaxStatusReasons {
        private final String faxStatusReason;

        FaxStatusReasons(String faxStatusReason) {
            this.faxStatusReason = faxStatusReason;
        }

        public String getFaxStatusReason() {
            return faxStatusReason;
        }
    }

    public static class FaxStatusReasonsArray extends ArrayList<FaxStatusReasons> {
    }

    private final String faxStatus;
    private final FaxStatusReasonsArray faxStatusReasons = new FaxStatusReasonsArray();

    GetFaxStatusResponseBody(String faxStatus, List<String> reasons) {
        this.faxStatus = faxStatus;
        for (String reason : reasons) {
            faxStatusReasons.add(new FaxStatusReasons(reason));
        }
    }

    public String getFaxStatus() {
        return faxStatus;
    }

    public FaxStatusReasonsArray getFaxStatusReasons() {
        return faxStatusReasons;
    }
}
