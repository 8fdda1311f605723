/*
 * Declares a documented javax.inject scope annotation kept at run time so injectors can read it.
 */
package app.scope;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ScopeMarker {
}
