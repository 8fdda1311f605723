/*
 * Declares a documented Checker Framework qualifier with no supertypes for type uses and type
 * parameters. Checker allows it only on explicit lower and upper bounds, and it has default class
 * retention.
 */
package app.typeannotation;

import org.checkerframework.framework.qual.TargetLocations;
import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

@SubtypeOf({})
@TargetLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
public @interface TypeUseMarker {
}
