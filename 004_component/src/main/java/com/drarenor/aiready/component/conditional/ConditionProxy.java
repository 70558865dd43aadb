/*
 * Routes each call on an interface proxy to one live implementation chosen at call time. For every
 * call except equals, hashCode and condition(), it lists all beans of the target interface from
 * the ApplicationContext. It keeps those that implement ConditionInterface, are not JDK proxies
 * and whose condition() returns true, sorts them by @Order, and invokes the method on the first.
 * Nothing is cached, so a change in what condition() returns takes effect on the next call.
 */
package com.drarenor.aiready.component.conditional;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * ConditionProxy，用來判斷instance的Condition是否為true後，執行對應實現類的執行時期檢查代理類
 */
public class ConditionProxy implements InvocationHandler {

    /**
     * The interface the proxy implements; beans of this type form the candidate set.
     */
    private final Class<?> targetInterface;
    private final ApplicationContext applicationContext;

    public ConditionProxy(Class<?> targetInterface, ApplicationContext applicationContext) {
        this.targetInterface = targetInterface;
        this.applicationContext = applicationContext;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // 禁止直接調用 condition() 方法
        if ("condition".equals(method.getName())
                && method.getParameterCount() == 0
                && method.getReturnType() == boolean.class) {
            throw new UnsupportedOperationException("condition() method should not be called directly on proxy");
        }
        if ("equals".equals(method.getName()) && method.getParameterCount() == 1) {
            // Identity comparison answers equals without a lookup, so a proxy equals only itself.
            return proxy == args[0];
        }
        if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) {
            // The identity hash matches the identity equals above and also skips the lookup.
            return System.identityHashCode(proxy);
        }

        // 每次都動態查找符合條件的 bean
        List<?> implementations = applicationContext.getBeansOfType(targetInterface)
                .values()
                .stream()
                .filter(impl -> impl instanceof ConditionInterface)
                .filter(impl -> !Proxy.isProxyClass(impl.getClass()))
                .filter(impl -> {
                    // getBeansOfType also returns the proxy bean itself, which the isProxyClass
                    // filter drops; getMethod on the runtime class finds the implementation's
                    // public condition() or the interface default.
                    try {
                        // 反射呼叫 condition() 方法
                        Method conditionMethod = impl.getClass().getMethod("condition");
                        // invoke boxes the boolean result, hence the Boolean cast.
                        return (Boolean) conditionMethod.invoke(impl);
                    } catch (Exception e) {
                        // A failure in any single condition() aborts the whole call with this
                        // unchecked exception.
                        throw new RuntimeException("Error calling condition() method", e);
                    }
                })
                .sorted((o1, o2) -> {
                    // 使用 @Order 註解來排序
                    int order1 = getOrderValue(o1);
                    int order2 = getOrderValue(o2);
                    // Ascending order: with @Order(1) and @Order(5) both matching, the order-1
                    // bean comes first and is used. Ties keep the order getBeansOfType returned,
                    // as sorted is stable on this ordered stream.
                    return Integer.compare(order1, order2);
                })
                .toList();

        // The lookup runs on every call, including toString, so it also throws here when nothing
        // matches.
        if (implementations.isEmpty()) {
            throw new IllegalStateException(
                    "No implementation found with condition() returning true for " + targetInterface.getName());
        }

        // 取第一個符合條件的實現
        Object target = implementations.get(0);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the exception the implementation
            // itself threw.
            throw e.getTargetException();
        }
    }

    /**
     * 獲取 @Order 註解的值，如果沒有註解則返回 Integer.MAX_VALUE
     */
    private int getOrderValue(Object impl) {
        org.springframework.core.annotation.Order orderAnnotation =
                impl.getClass().getAnnotation(org.springframework.core.annotation.Order.class);
        if (orderAnnotation != null) {
            return orderAnnotation.value();
        }
        // Only an @Order placed directly on the runtime class is read; without it the bean gets
        // the lowest priority and sorts last.
        return Integer.MAX_VALUE;
    }

}
