/*
 * Sends p4java's internal log messages to standard output, marking each line with a prefix for its
 * kind, for the diagnostics of GetSSLServer. Stats and trace messages are dropped.
 */
package testssl;

import com.perforce.p4java.server.callback.ILogCallback;

public class LogCallBack implements ILogCallback {
    @Override
    public void internalError(String errorString) {
        System.out.println("error->" + errorString);
    }

    @Override
    public void internalException(Throwable thr) {
        System.out.println("exception->" + thr.getMessage());
        // The message line goes to stdout but this stack trace goes to System.err, so the two can
        // appear out of order.
        thr.printStackTrace();
    }

    @Override
    public void internalStats(String statsString) {
    }

    @Override
    public void internalWarn(String warnString) {
        System.out.println("warning->" + warnString);
    }

    @Override
    public void internalInfo(String infoString) {
        System.out.println("info->" + infoString);
        System.out.flush();
    }

    @Override
    public void internalTrace(LogTraceLevel traceLevel, String traceMessage) {
    }

    @Override
    public LogTraceLevel getTraceLevel() {
        // The finest level is reported, yet internalTrace ignores every message it receives.
        return LogTraceLevel.SUPERFINE;
    }

}
