package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

/**
 * Allowed on types and methods; Kotlin classes, functions and property accessors map to these. It
 * is kept in class files, not at runtime.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@kotlinmeta.KotlinRetention(
    AnnotationRetention.BINARY
)
@kotlinmeta.KotlinDocumented
@kotlinmeta.KotlinTarget(allowedTargets = {
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CLASS
})
public @interface q0_2 {
}
