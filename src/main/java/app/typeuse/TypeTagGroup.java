/*
 * Declares a Checker Framework qualifier that is a subtype of TypeTagItem and therefore of
 * TypeTag, usable on type uses and type parameters.
 */
package app.typeuse;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(TypeTagItem.class)
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface TypeTagGroup {

}
