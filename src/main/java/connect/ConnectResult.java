package connect;

/**
 * A connect config returned by the server: one line (ConnectInfo) or several (MultiConnectInfo).
 */
public interface ConnectResult {
}
