/*
 * Declares a class-retained annotation whose one element, otherwise, takes an int code. The nested
 * holder defines the codes 2 to 5, the annotation re-exports them as constants, and the default is
 * 2.
 */
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;

import org.jetbrains.annotations.NotNull;

@kotlin.annotation.Retention(AnnotationRetention.BINARY)
@Retention(RetentionPolicy.CLASS)
public @interface i1_2 {
  final class a_2 {
    static final a_2 a = new a_2();
    public static final int b = 2;
    public static final int c = 3;
    public static final int d = 4;
    public static final int e = 5;

    /**
     * The private constructor leaves the static instance as the only one.
     */
    private a_2() {
    }
  }

  int f = a_2.b;
  int g = a_2.c;
  int h = a_2.d;
  int i = a_2.e;

  @NotNull
  a_2 e = a_2.a;

  int otherwise() default a_2.b;
}
