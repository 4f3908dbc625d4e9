package kd.bos.eye.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 页面鉴权注解
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PageAuthCheck {
    /**
     * 忽略路径，支持绝对路径和相对路径
     * 可以作用于类和方法
     */
    String ignore() default "";
}
