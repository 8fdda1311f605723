/*
 * Declares an element-free marker for fields, methods and parameters that is discarded after
 * compilation. It is documented, so it shows in the generated API docs of annotated members.
 */
package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

/**
 * The Kotlin targets mirror the Java ones, with getters and setters covering property accessors.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Documented
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
@kotlin.annotation.MustBeDocumented
@kotlin.annotation.Target(allowedTargets = {
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD
})
public @interface f1_2 {
}
