package app.scope2;

import qualifier.ParentQualifiers;
import qualifier.TopQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Top qualifier with no parents; ScopeTag names this type as its parent.
 */
@ParentQualifiers(value={})
@TopQualifier
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ScopeTagContainer {

}
