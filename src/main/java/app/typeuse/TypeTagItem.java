/*
 * Declares a qualifier directly below TypeTag in its Checker Framework hierarchy, with
 * TypeTagGroup as its own subtype.
 */
package app.typeuse;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(TypeTag.class)
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface TypeTagItem{

}
