package model;

/**
 * Marks a value class that is copied (cloned, serialised) as a whole.
 */
public interface Copyable {
}
