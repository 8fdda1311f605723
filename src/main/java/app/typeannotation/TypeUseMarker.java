package app.typeannotation;

import qualifiers.QualifierLocations;
import qualifiers.QualifierParents;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * No Retention is given, so Java's default CLASS retention applies and reflection cannot see it.
 */
@QualifierParents({})
@QualifierLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
public @interface TypeUseMarker {
}
