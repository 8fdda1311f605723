package app.breadcrumbs;

import androidx.annotation.n0_2;

/** A handler for receiving breadcrumb messages. */
public interface BreadcrumbHandler {
  /**
   * @param breadcrumb The breadcrumb String
   */
  void onBreadcrumb(@n0_2 String breadcrumb);
}
