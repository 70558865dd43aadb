/*
 * Keeps the application context in a static field when Spring sets up this component, so code
 * outside Spring can fetch beans by type. getBean throws a NullPointerException if it is called
 * before the component has been initialised.
 */
package com.drarenor.aiready.graph.rag.agent.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring上下文工具类：供非Spring管理的代码（如图节点的lambda）获取Bean
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringContextUtil.applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
