/*
 * Adds a mutability flag to PendingIntent flags according to API level; the Default variant first
 * lets a bit mask force mutable to false, then delegates.
 */
package app.compat;

import android.app.PendingIntent;
import android.os.Build;

public final class PendingIntentFlags {
  // From API 24 on adds PendingIntent.FLAG_MUTABLE (33554432) when mutable is asked for above API 30,
  // otherwise PendingIntent.FLAG_IMMUTABLE (67108864).
  public static final int applyMutability(int flags, boolean mutable) {
    // E.g. flags 0 with mutable true gives FLAG_MUTABLE on API 31 but FLAG_IMMUTABLE on API 30;
    // below 24 the flags come back untouched.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? flags : ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) && mutable) ? (flags | PendingIntent.FLAG_MUTABLE) : (flags | PendingIntent.FLAG_IMMUTABLE);
  }

  // Bit 2 of the mask means mutable takes its default value false.
  public static int applyMutabilityDefault(int flags, boolean mutable, int defaultsMask, Object marker) {
    // marker is never read and other bits of defaultsMask are ignored; only bit 2 changes the
    // result.
    if ((defaultsMask & 2) != 0) {
      mutable = false;
    }
    // With defaultsMask 2 and mutable true the result is immutable, as if false had been passed.
    return applyMutability(flags, mutable);
  }
}
