/*
 * Groups data holders and event types under one outer class. ConnectionChangedEvent,
 * StateChangedEvent and LocalAddressChangedEvent carry no data, so subscribers react to the type
 * alone. LocalProxyManager posts the last one on the EventBus when IP addresses are added. The
 * other classes are value holders filled by their constructors. NameHolder and PortHolder keep
 * public non-final fields that callers may reassign.
 */
package app.proxy;

import com.melnovio.network.entity.BoostInfo;

import java.util.Map;

public class ProxyModels {

    public static class ConnectionChangedEvent {}

    public static class ErrorInfo {
        public final String message;
        /**
         * Although deprecated, every constructor assigns it, and the single-text forms put their
         * only text here.
         */
        @Deprecated
        public final String detail;
        public final Throwable cause;

        /**
         * The cause is left null.
         */
        public ErrorInfo(String message, String detail) {
            this(message, detail, null);
        }

        /**
         * Message and cause are null, so the text exists only in the deprecated detail field.
         */
        @Deprecated
        public ErrorInfo(String detail) {
            this(null, detail, null);
        }

        /**
         * The message is null, so only detail and cause are set.
         */
        @Deprecated
        public ErrorInfo(String detail, Throwable cause) {
            this(null, detail, cause);
        }

        /**
         * The other constructors delegate here, and no argument is checked for null.
         */
        public ErrorInfo(String message, String detail, Throwable cause) {
            this.message = message;
            this.detail = detail;
            this.cause = cause;
        }
    }

    /**
     * The no-argument constructor yields enabled set to false.
     */
    public static class EnabledFlag {
        public final boolean enabled;

        public EnabledFlag() {
            this(false);
        }

        public EnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * The no-argument form sets both flags to false.
     */
    public static class Flags {
        public final boolean enabled;
        public final boolean verbose;

        public Flags() {
            this(false, false);
        }

        public Flags(boolean enabled, boolean verbose) {
            this.enabled = enabled;
            this.verbose = verbose;
        }
    }

    public static class StateChangedEvent {}

    /**
     * The name field is public and mutable, so a holder can be updated in place.
     */
    public static class NameHolder {
        public String name;

        public NameHolder(String name) {
            this.name = name;
        }
    }

    /**
     * The port field is public and mutable and has no range check.
     */
    public static class PortHolder {
        public int port;

        public PortHolder(int port) {
            this.port = port;
        }
    }

    /**
     * All ten fields are final. flipCount and flipTime are strings while the traffic totals are
     * longs, and the constructor copies its arguments without validation.
     */
    public static class ServerNode {
        public final String serverIp;
        public final String trafficType;
        public final int delay;
        public final String flipCount;
        public final String flipTime;
        public final long topDownload;
        public final long topUpload;
        public final long downloadTotal;
        public final long uploadTotal;
        public final long duration;

        public ServerNode(String serverIp, String trafficType, int delay, String flipCount,
                         String flipTime, long topDownload, long topUpload,
                         long downloadTotal, long uploadTotal, long duration) {
            this.serverIp = serverIp;
            this.trafficType = trafficType;
            this.delay = delay;
            this.flipCount = flipCount;
            this.flipTime = flipTime;
            this.topDownload = topDownload;
            this.topUpload = topUpload;
            this.downloadTotal = downloadTotal;
            this.uploadTotal = uploadTotal;
            this.duration = duration;
        }
    }

    /**
     * The map is stored by reference, so later changes to it show through here. Its BoostInfo keys
     * depend on that type's equals and hashCode.
     */
    public static class BoostState {
        public final BoostInfo boostInfo;
        public final int count;
        public final Map<BoostInfo, Integer> boostCounts;

        public BoostState(BoostInfo boostInfo, int count, Map<BoostInfo, Integer> boostCounts) {
            this.boostInfo = boostInfo;
            this.count = count;
            this.boostCounts = boostCounts;
        }
    }

    /**
     * Event: 本地地址变更
     */
    public static class LocalAddressChangedEvent {}
}
