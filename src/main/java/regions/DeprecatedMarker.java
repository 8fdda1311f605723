package regions;

/**
 * The legacy line-check listener type, kept for LineChecker.setLegacyListener.
 */
public interface DeprecatedMarker {
}
