package connect;

/**
 * A connect config from the backend: one line (ConnectInfo) or several (MultiConnectInfo).
 */
public interface ConnectResult {
}
