/*
 * Runtime marker for workflow node classes or methods, read reflectively by the node aspect.
 */
package com.drarenor.aiready.graph.rag.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工作流节点
 *
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
@Documented
public @interface Node {
    // Logged and used as the stopwatch task name by the aspect.
    String name() default "";

    String desc() default "";
    /**
     * 是否日志拦截
     */
    boolean intercept() default true;

}
