/*
 * Declares a documented, element-free marker for types and methods, recorded in class files but
 * not readable at run time. The Kotlin target list adds property getters and setters so the marker
 * can go on accessors.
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
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@kotlin.annotation.Retention(
    AnnotationRetention.BINARY
)
@kotlin.annotation.MustBeDocumented
@kotlin.annotation.Target(allowedTargets = {
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS
})
public @interface q0_2 {
}
