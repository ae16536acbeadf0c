// Stand-in of the printer SDK: the copier's status.
package jp.co.velralio.ssdk.wrapper.rws.service.copy;

import java.util.ArrayList;
import java.util.List;

public class GetCopyStatusResponseBody {
    public static class CopyStatusReasons {
        private final String copyStatusReason;

        CopyStatusReasons(String copyStatusReason) {
            this.copyStatusReason = copyStatusReason;
        }

        public String getCopyStatusReason() {
            return copyStatusReason;
        }
    }

    public static class CopyStatusReasonsArray extends ArrayList<CopyStatusReasons> {
    }

    private final String copyStatus;
    private final CopyStatusReasonsArray copyStatusReasons = new CopyStatusReasonsArray();

    GetCopyStatusResponseBody(String copyStatus, List<String> reasons) {
        this.copyStatus = copyStatus;
        for (String reason : reasons) {
            copyStatusReasons.add(new CopyStatusReasons(reason));
        }
    }

    public String getCopyStatus() {
        return copyStatus;
    }

    public CopyStatusReasonsArray getCopyStatusReason() {
        return copyStatusReasons;
    }
}
