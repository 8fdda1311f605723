/*
 * Declares a qualifier for type uses and type parameters within the RepeatableQualifierContainer
 * hierarchy.
 */
package app.ralratix;

import org.checkerframework.framework.qual.PolymorphicQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Polymorphic, so a checker resolves it at each use to a concrete qualifier of that hierarchy.
 */
@PolymorphicQualifier(RepeatableQualifierContainer.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface RepeatableKindQualifier {}
