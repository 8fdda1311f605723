package regions;

/**
 * Posted after the user info was fetched and saved.
 */
public class UserInfoChangedEvent {
}
