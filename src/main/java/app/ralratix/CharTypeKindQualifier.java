package app.ralratix;

import e6.e0_2;
import e6.e_2;
import e6.h0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeKind;

/**
 * 类型修饰符      char字符表示比较
 */
@e0_2(RepeatableQualifierContainer.class)
@e_2(typeKinds = TypeKind.CHAR, types = {Character.class})
@h0_2(typeKinds = TypeKind.CHAR, types = {Character.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface CharTypeKindQualifier {}
