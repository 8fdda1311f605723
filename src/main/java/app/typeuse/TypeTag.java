/*
 * Declares the top and default qualifier of a Checker Framework hierarchy; TypeTagItem is its
 * direct subtype, and TypeTagGroup sits below that.
 */
package app.typeuse;

import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf({})
@DefaultQualifierInHierarchy
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface TypeTag{

}
