package _COROUTINE;

import nullness.NotNull;

public final class a_2 {
    @NotNull
    public final StackTraceElement a() {
        // Each call creates a new Exception, so the captured stack reflects this call site.
        return b_2.a(new Exception(), c_2.class.getSimpleName());
    }

    @NotNull
    public final StackTraceElement b() {
        // Same as a, but a separate Exception keeps this call's own stack.
        return b_2.a(new Exception(), d_2.class.getSimpleName());
    }
}
