// Stand-in of the printer SDK: the SDK's log sink.
package jp.co.velralio.ssdk.wrapper.log;

public final class Logger {
    public interface Recorder {
        void record(String level, String tag, String message);
    }

    private static volatile Recorder recorder;

    private Logger() {
    }

    public static void setRecorder(Recorder recorder) {
        Logger.recorder = recorder;
    }

    public static void log(String level, String tag, String message) {
        Recorder current = recorder;
        if (current != null) {
            current.record(level, tag, message);
        }
    }
}
