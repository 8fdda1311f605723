/*
 * Declares a documented, class-retained method annotation with an optional suggest string. Kotlin
 * also allows it on property getters and setters.
 */
package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
@Documented
@kotlin.annotation.Retention(
    AnnotationRetention.BINARY
)
@kotlin.annotation.MustBeDocumented
@kotlin.annotation.Target(allowedTargets = {
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
})
public @interface j_2 {
  // An omitted value reads as an empty string, the same as an explicit empty one.
  String suggest() default "";
}
