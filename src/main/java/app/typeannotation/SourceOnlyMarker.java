package app.typeannotation;

import qualifiers.QualifierMarker;
import qualifiers.QualifierParents;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An empty Target allows no program element, and SOURCE retention leaves no trace in class files.
 */
@QualifierParents({})
@QualifierMarker
@Target({})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface SourceOnlyMarker {
}
