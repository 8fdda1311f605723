/*
 * Declares a source-only meta-annotation for annotation types that holds an int array plus open
 * and flag booleans. Omitted elements become an empty array or false, so a bare use sets nothing.
 */
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
@kotlin.annotation.Target(allowedTargets = {AnnotationTarget.ANNOTATION_CLASS})
@Target({ElementType.ANNOTATION_TYPE})
public @interface e0_2 {
  public boolean open() default false;
  public int[] value() default {};
  public boolean flag() default false;
}
