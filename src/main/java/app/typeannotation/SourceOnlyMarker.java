/*
 * Declares a source-retained Checker Framework qualifier with no supertypes. Its empty Target
 * stops it being written on any element, and InvisibleQualifier hides it when types are printed.
 */
package app.typeannotation;

import org.checkerframework.framework.qual.InvisibleQualifier;
import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf({})
@InvisibleQualifier
@Target({})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface SourceOnlyMarker {
}
