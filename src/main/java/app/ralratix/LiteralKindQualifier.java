package app.ralratix;

import e6.a0_2;
import e6.e0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;

/**
 * 类型修饰符   数字字符 文本内容修饰符
 */
@a0_2({LiteralKind.INT, LiteralKind.LONG, LiteralKind.CHAR})
@e0_2({CharTypeKindQualifier.class, ValueKindQualifier.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface LiteralKindQualifier {}
