/*
 * Supplies the proxy object for one condition-dispatched interface. getObject builds a JDK dynamic
 * proxy that implements only interfaceType and is backed by a new ConditionProxy sharing the same
 * ApplicationContext.
 */
package com.drarenor.aiready.component.conditional;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;

/**
 * ConditionProxyFactoryBean，用來在每次方法調用時動態查找最優實現,當有多個實現類別都符合condition()條件時，優先選用@Order順序較高者
 */
public class ConditionProxyFactoryBean<T> implements FactoryBean<T> {

    private final Class<T> interfaceType;
    private final ApplicationContext applicationContext;

    public ConditionProxyFactoryBean(Class<T> interfaceType, ApplicationContext applicationContext) {
        this.interfaceType = interfaceType;
        this.applicationContext = applicationContext;
    }

    /**
     * Returns a new proxy on each call; because isSingleton is true, the container keeps the first
     * one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getObject() throws Exception {
        // 創建條件代理的調用處理器
        ConditionProxy invocationHandler = new ConditionProxy(interfaceType, applicationContext);

        // 創建代理實例
        return (T) Proxy.newProxyInstance(
                interfaceType.getClassLoader(),
                new Class<?>[]{interfaceType},
                invocationHandler
        );
    }

    @Override
    public Class<?> getObjectType() {
        // Reporting the interface lets type-based lookups match this bean before the proxy is
        // created.
        return interfaceType;
    }

    @Override
    public boolean isSingleton() {
        // 單例代理，但每次方法調用都會動態查找最優實現
        return true;
    }
}
