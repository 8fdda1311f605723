/*
 * Declares a polymorphic qualifier for the TypeTag hierarchy, letting a method tie the qualifiers
 * of its parameters and return to those at each call.
 */
package app.typeuse;

import org.checkerframework.framework.qual.PolymorphicQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PolymorphicQualifier(TypeTag.class)
@Target(value={ElementType.TYPE_USE,ElementType.TYPE_PARAMETER})
@Documented
@Retention(value= RetentionPolicy.RUNTIME)
public @interface TypeTagContainer{

}
