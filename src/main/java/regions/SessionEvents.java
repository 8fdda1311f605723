/*
 * Marker classes with no fields: subscribers match on the type alone.
 */
package regions;

/**
 * Session events: LoginEvent after a login, LogoutEvent after the user was cleared.
 */
public class SessionEvents {
    public static class LoginEvent {
    }

    public static class LogoutEvent {
    }
}
