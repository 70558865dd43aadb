package com.drarenor.aiready.graph.rag.agent.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.MDC;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import reactor.util.context.ContextView;

/**
 * 在基于 Reactor 的异步流（Mono 和 Flux）中正确地管理和传递 SLF4J MDC 上下文。
 */
public class ReactorMdcUtil {

    /**
     * 追踪ID
     */
    public static final String TRACE_ID_KEY = "traceId";

    /**
     * 上下文的key
     */
    private static final String MDC_CONTEXT_KEY = "MDC_CONTEXT";

    /**
     * 初始化MDC和Context。
     * 生成一个新的 traceId 放入 MDC 中，并将其包装进一个全新的 Context 返回。
     *
     * @return 已初始化的 Context
     */
    public static Context initTraceIdContext() {
        String traceId = generateTraceId();
        // 放置进 MDC 供当前线程使用
        MDC.put(TRACE_ID_KEY, traceId);
        // 将 MDC 状态捕获并放入 Reactor Context 以便传播
        Map<String, String> mdcContext = safeGetMdcContext();
        // The Context carries the whole MDC snapshot under one key, not just the traceId.
        return Context.of(MDC_CONTEXT_KEY, mdcContext);
    }

    /**
     * 设置或更新 TraceId 到 MDC 和 Context 中。
     * 如果传入的 traceId 无效，则会生成一个新的。
     *
     * @param traceId traceId
     * @return 新的  Context
     */
    public static Context setTraceIdContext(String traceId) {
        // A blank or whitespace-only id is replaced, so this method never puts an empty traceId
        // into MDC.
        if (traceId == null || traceId.trim().isEmpty()) {
            traceId = generateTraceId();
        }
        // 1. 更新 MDC
        MDC.put(TRACE_ID_KEY, traceId);
        // 2. 捕获新的 MDC 状态并构建新的 Context
        Map<String, String> mdcContext = safeGetMdcContext();
        return Context.of(MDC_CONTEXT_KEY, mdcContext);
    }


    /**
     * 生成一个traceId的方法
     *
     * @return String
     */
    public static String generateTraceId() {
        // 这里简单用 UUID，也可以用雪花算法等
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 安全地获取当前线程的 MDC Map 的快照。
     * 如果 MDC Map 为 null，则使用一个新的 ConcurrentHashMap。
     * 如果 MDC Map 中没有 traceId，则生成一个新的并放入。
     *
     * @return MDC Map 的副本，保证 traceId 存在。
     */
    private static Map<String, String> safeGetMdcContext() {
        Map<String, String> mdcMap = MDC.getCopyOfContextMap();

        // getCopyOfContextMap gives null when MDC is empty, so a new map is used then. Adding to
        // the copy does not touch the thread's MDC.
        Map<String, String> safeMap = (mdcMap == null) ? new ConcurrentHashMap<>() : mdcMap;

        // 确保 'traceId' key 始终存在
        if (!safeMap.containsKey(TRACE_ID_KEY)) {
            // Side effect: taking a snapshot can also write a new traceId into the current
            // thread's MDC.
            safeMap.put(TRACE_ID_KEY, generateTraceId());
            // 如果是新生成的，也更新到当前线程的 MDC
            MDC.put(TRACE_ID_KEY, safeMap.get(TRACE_ID_KEY));
        }

        return safeMap;
    }


    /**
     * 将 MDC 恢复到指定的状态。
     *
     * @param contextView 包含 MDC 快照的上下文视图
     */
    private static void restoreMdc(ContextView contextView) {
        if (contextView == null) {
            MDC.clear();
            return;
        }

        // Context values are untyped. The cast relies on this key only ever holding the
        // Map<String, String> that these methods store.
        Map<String, String> mdcContext = contextView.getOrEmpty(MDC_CONTEXT_KEY)
                .map(map -> (Map<String, String>) map)
                .orElse(new ConcurrentHashMap<>());

        // An empty snapshot clears MDC, so values left by an earlier task on this thread do not
        // leak into the log lines.
        if (!mdcContext.isEmpty()) {
            MDC.setContextMap(mdcContext);
        } else {
            MDC.clear();
        }
    }

    /**
     * mdc注入到Mono stream中
     *
     * @param mono
     * @return
     * @param <T>
     */
    public static <T> Mono<T> wrapMdc(Mono<T> mono) {
        // contextWrite runs at subscription time. It restores any snapshot already passed down,
        // captures the resulting MDC, and stores it for the operators upstream of this point, so
        // doOnEach sits upstream of it to read that snapshot.
        return mono.doOnEach(signal -> restoreMdc(signal.getContextView()))
                .contextWrite(context -> {
                    restoreMdc(context);
                    Map<String, String> currentMdc = safeGetMdcContext();
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                })
                .doFinally(signalType -> MDC.clear());
    }

    /**
     * mdc注入到Flux stream中
     *
     * @param flux
     * @return
     * @param <T>
     */
    public static <T> Flux<T> wrapMdc(Flux<T> flux) {
        // Unlike the Mono variant, MDC is not cleared when the flux ends. Use wrapMdcAndRemove when
        // cleanup is needed.
        return flux.doOnEach(signal -> restoreMdc(signal.getContextView()))
                .contextWrite(context -> {
                    restoreMdc(context);
                    Map<String, String> currentMdc = safeGetMdcContext();
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                });
    }

    /**
     * mdc注入到Flux并且完成后清理
     * applyResponseFlux、stream这种即要注入，还需要清除的用下面的方法wrapMdcAndRemove
     * @param flux
     * @return
     * @param <T>
     */
    public static <T> Flux<T> wrapMdcAndRemove(Flux<T> flux) {
        return flux.doOnEach(signal -> restoreMdc(signal.getContextView()))
                .contextWrite(context -> {
                    restoreMdc(context);
                    Map<String, String> currentMdc = safeGetMdcContext();
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                })
                .doFinally(signalType -> {
                    System.out.println("清除======================");
                    // Clears every MDC key, not only traceId, on complete, error or cancel.
                    MDC.clear(); // 在流程最终结束时清理
                });
    }


    /**
     * 获取当前traceId
     *
     * @return traceId
     */
    public static String getCurrentTraceId() {
        String traceId = MDC.get(TRACE_ID_KEY);
        // A generated fallback id is not stored, so two calls with no traceId in MDC return
        // different ids.
        return traceId == null ? generateTraceId() : traceId;
    }


    /**
     * 传递 TraceId 的包装器方法
     *
     * @param task    要执行的任务
     * @param traceId 主线程的 traceId
     * @return 包装后的 runnable任务
     */
    public static Runnable wrapRunnableWithTraceId(Runnable task, String traceId) {
        // The id is passed in explicitly because MDC is thread-local and a pool thread does not
        // inherit the caller's values.
        return () -> {
            // 将 traceId 设置到子线程的 MDC 中
            MDC.put(TRACE_ID_KEY, traceId);
            // Clearing in finally also runs when the task throws, so a reused pool thread starts
            // its next task without this traceId.
            try {
                task.run();
            } finally {
                // 任务执行完成后，清理子线程的 MDC
                MDC.clear();
            }
        };
    }
}
