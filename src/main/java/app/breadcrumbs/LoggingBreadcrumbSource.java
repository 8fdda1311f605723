package app.breadcrumbs;

import androidx.annotation.p0_2;

import com.google.firebase.crashlytics.internal.f_2;

/** A {@link BreadcrumbSource} that, when registered, will do nothing but log a message. */
public class LoggingBreadcrumbSource implements BreadcrumbSource {
  @Override
  public void registerHandler(@p0_2 BreadcrumbHandler handler) {
    // The handler is never stored, so it will never receive any breadcrumbs.
    f_2.f().b("Could not register handler for breadcrumbs events.");
  }
}
