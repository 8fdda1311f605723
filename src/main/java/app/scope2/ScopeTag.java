/*
 * Declares a Checker Framework type qualifier that is a subtype of ScopeTagContainer, usable on
 * type uses and type parameters and kept at runtime.
 */
package app.scope2;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(ScopeTagContainer.class)
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ScopeTag{

}
