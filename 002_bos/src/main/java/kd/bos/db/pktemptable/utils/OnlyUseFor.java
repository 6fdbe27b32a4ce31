package kd.bos.db.pktemptable.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明允许调用被标记的接口/类/方法的模块。
 * <p>
 * 被标记的内容变化时，只保证与这里列出的模块兼容，其它调用方可能出现意外错误。
 * 如果标记为<code>{"inner"}</code>，即内部接口，任何模块都不允许使用。
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.ANNOTATION_TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE})
@Documented
public @interface OnlyUseFor {
    /**
     * 机制说明
     */
    String description = "The annotation declare allow call's modules,when the interface/class/method is updated,it promises to be compatible with these modules,otherwise caller may get an unexpected error.";

    /**
     * 内部接口，任何模块都不允许使用
     */
    String inner = "inner: inner interface,no module can be used.";

    /**
     * 允许可以使用的模块
     *
     * @return 允许可以使用的模块
     */
    String[] value();
}
