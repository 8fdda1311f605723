package app.scope2;

import qualifier.ParentQualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Child of ScopeTagContainer, which is the top qualifier of this hierarchy.
 */
@ParentQualifiers(ScopeTagContainer.class)
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ScopeTag{

}
