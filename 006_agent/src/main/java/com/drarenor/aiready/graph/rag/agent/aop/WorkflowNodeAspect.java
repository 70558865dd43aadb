/*
 * Around advice that logs the name and description of each Node-annotated workflow node and times
 * its call under the current trace id. Nodes whose annotation sets intercept to false run without
 * logging or timing.
 */
package com.drarenor.aiready.graph.rag.agent.aop;

import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.util.ReactorMdcUtil;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import reactor.core.publisher.Mono;

@Slf4j
@Component
@Aspect
public class WorkflowNodeAspect {
    
    /**
     * Matches public method executions in the workflow.node package and its subpackages only when
     * the declaring type carries Node; Node placed on a method alone does not match.
     */
    @Pointcut(value = "@within(com.drarenor.aiready.graph.rag.agent.annotation.Node) && execution(public * com.drarenor.aiready.graph.rag.agent.workflow.node..*(..))")
    public void workflowNodeApplyPointcut() {
    }
    
    @Around("workflowNodeApplyPointcut()")
    public Object interceptNodeApply(ProceedingJoinPoint joinPoint) throws Throwable {
        // 获取目标类上的注解
        Node node = joinPoint.getTarget().getClass().getAnnotation(Node.class);
        // With intercept false the call proceeds untouched, with no log, timer or error hook.
        if (!node.intercept()) {
            return joinPoint.proceed();
        }
        String nodeName = node.name();
        String nodeDesc = node.desc();
        log.info(" 拦截节点：{} | 描述：{} ", nodeName, nodeDesc);
        
        // The trace id is written back into the context and also names the stopwatch.
        String currentTraceId = ReactorMdcUtil.getCurrentTraceId();
        ReactorMdcUtil.setTraceIdContext(currentTraceId);
        StopWatch stopWatch = new StopWatch(currentTraceId);
        stopWatch.start(nodeName);
        
        Object result = joinPoint.proceed();
        
        // Timing covers only the synchronous call; a returned Mono runs its work later, on
        // subscription, outside this measurement.
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
        
        // 添加异常日志
        if (result instanceof Mono) {
            return ((Mono<?>) result)
                    .doOnError(e -> log.error("[AOP] apply方法执行异常", e));
        }
        
        return result;
    }
    
}
