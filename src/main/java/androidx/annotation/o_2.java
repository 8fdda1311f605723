/*
 * Declares an element-free marker for constructors, kept in class files but not visible to
 * reflection. Its Kotlin retention and target match the Java settings.
 */
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.CONSTRUCTOR)
@kotlin.annotation.Retention(
    AnnotationRetention.BINARY
)
@kotlin.annotation.Target(allowedTargets = {
    AnnotationTarget.CONSTRUCTOR
})
public @interface o_2 {
}
