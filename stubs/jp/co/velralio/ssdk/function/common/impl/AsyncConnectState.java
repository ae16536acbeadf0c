// Stand-in of the printer SDK: the connection state of an SDK service.
package jp.co.velralio.ssdk.function.common.impl;

public class AsyncConnectState {
    public enum STATE {
        CONNECTED,
        NOT_CONNECTED
    }

    public enum ERROR_CODE {
        NO_ERROR,
        INVALID
    }

    private final STATE state;
    private final ERROR_CODE errorCode;

    public AsyncConnectState(STATE state, ERROR_CODE errorCode) {
        this.state = state;
        this.errorCode = errorCode;
    }

    public STATE getState() {
        return state;
    }

    public ERROR_CODE getErrorCode() {
        return errorCode;
    }
}
