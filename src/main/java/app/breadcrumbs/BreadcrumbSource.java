package app.breadcrumbs;

import androidx.annotation.p0_2;

/**
 * A source of breadcrumb events to which a {@link BreadcrumbHandler} can be registered.
 */
public interface BreadcrumbSource {
  /**
   * @param handler A handler to be used for incoming breadcrumbs
   */
  void registerHandler(@p0_2 BreadcrumbHandler handler);
}
