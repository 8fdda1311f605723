/*
 * Builds client_connect_log reports for a connect attempt. start records the start time and clears
 * the connected flag; connectOn later uses that time to compute the duration. The other methods
 * add the mode or line change, the step, errors, the result and the after-connect check.
 */
package com.melnovio.report;

/**
 * One connect attempt (store client_connect_log): how it started, the steps and errors on the way,
 * the time to connect and the check made after connecting.
 */
public class ConnectBuilder extends ReportBuilder<ConnectBuilder> {
    /**
     * volatile because start and connectOn may be called on different threads.
     */
    private volatile long startTime;
    private volatile boolean connectOn;

    public ConnectBuilder() {
        super(TikReport.CONNECT_LOG_STORE);
    }

    @Override
    public ConnectBuilder start() {
        startTime = System.currentTimeMillis();
        connectOn = false;
        // The action starts as "connect"; changeMode and changeLine set the same key.
        return super.start().put("action", "connect");
    }

    public ConnectBuilder changeMode() {
        return put("action", "changeMode");
    }

    public ConnectBuilder changeLine() {
        return put("action", "changeLine");
    }

    public ConnectBuilder getLines() {
        return put("step", "getLines");
    }

    public ConnectBuilder error(String error) {
        return put("error", error);
    }

    public ConnectBuilder connectError() {
        return put("result", "error");
    }

    public ConnectBuilder connectCancel() {
        return put("result", "cancel");
    }

    public ConnectBuilder connectSuccess() {
        return put("result", "success");
    }

    public ConnectBuilder sswBuildError(String error) {
        return put("sswError", error);
    }

    public ConnectBuilder setSupplierPath(String path, Throwable error) {
        put("supplierPath", path);
        // A null error leaves supplierError out; otherwise its string form is stored.
        return error == null ? this : put("supplierError", String.valueOf(error));
    }

    /**
     * The check through the tunnel after connecting: its result code, error, time to first byte
     * (ms) and the length of the answer.
     */
    public ConnectBuilder setAfterConnect(int result, String error, long ttfb, String length) {
        // A null error or length is stored as the text "null" by String.valueOf.
        return put("checkResult", String.valueOf(result))
                .put("checkError", String.valueOf(error))
                .put("checkTtfb", String.valueOf(ttfb))
                .put("checkLength", String.valueOf(length));
    }

    public boolean isConnectOn() {
        return connectOn;
    }

    /**
     * Marks the attempt connected and records how long it took since start.
     */
    public ConnectOn connectOn() {
        connectOn = true;
        // Example: start at 1000 ms and connectOn at 3500 ms give 2500. Without an earlier start,
        // startTime is 0 and the result is the current clock value.
        ConnectOn on = new ConnectOn(System.currentTimeMillis() - startTime);
        put("duration", String.valueOf(on.duration));
        return on;
    }

    /**
     * Returns the duration to the caller as well as putting it into the report.
     */
    public static class ConnectOn {
        public final long duration;

        ConnectOn(long duration) {
            this.duration = duration;
        }
    }
}
