package regions;

/**
 * Session events: TagMarker after a login, RegionMarker after the user was cleared.
 */
public class Markers {
    public static class TagMarker {
    }

    public static class RegionMarker {
    }
}
