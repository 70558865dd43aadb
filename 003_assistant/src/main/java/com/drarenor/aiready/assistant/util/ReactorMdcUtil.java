package com.drarenor.aiready.assistant.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.MDC;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import reactor.util.context.ContextView;

/**
 * Reactor 框架下 MDC上下文管理工具类
 * 适配 SLF4J MDC + Reactor Context 跨线程传递
 */
public class ReactorMdcUtil {
    /**
     * 统一的 traceId 键名
     */
    public static final String TRACE_ID_KEY = "traceId";

    /**
     * 存储 MDC 的上下文键
     */
    private static final String MDC_CONTEXT_KEY = "MDC_CONTEXT";

    /**
     * 生成新的 traceId 并写入 MDC，返回携带 MDC 上下文的 Context
     * @return 包含 MDC 上下文的 Context
     */
    public static Context initTraceIdContext() {
        // 1. 生成 traceId
        String traceId = generateTraceId();

        // 2. 将 traceId 放入 MDC（同步到当前线程）
        MDC.put(TRACE_ID_KEY, traceId);

        // 3. 获取当前 MDC 上下文，存入 Reactor Context（保证跨线程传递）
        Map<String, String> mdcContext = safeGetMdcContext();

        // 4. 构建并返回包含 traceId 和 MDC 上下文的 Context
        return Context.of(MDC_CONTEXT_KEY, mdcContext);
    }

    /**
     * 设置自定义 traceId（若已有则复用，无则生成）
     * @param traceId 上游传递的 traceId（可为 null）
     * @return 包含traceId的Context
     */
    public static Context setTraceIdContext(String traceId) {
        // 校验 traceId 是否为空
        if (traceId == null || traceId.trim().isEmpty()) {
            // Null, empty or whitespace-only ids are replaced; any other value is used as given.
            traceId = generateTraceId();
        }
        // 1. 将 traceId 放入 MDC
        MDC.put(TRACE_ID_KEY, traceId);

        // 2. 获取当前 MDC 上下文，存入 Reactor Context
        Map<String, String> mdcContext = safeGetMdcContext();

        // 3. 构建并返回包含 traceId 和 MDC 上下文的 Context
        return Context.of(MDC_CONTEXT_KEY, mdcContext);
    }

    /**
     * 生成唯一 traceId（不带横线的UUID）
     */
    public static String generateTraceId() {
        // Yields 32 lowercase hex characters, the 36-character UUID text minus its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 安全获取 MDC 上下文（避免 MDC 为空时抛异常）
     * 确保：若MDC中没有traceId，自动生成并写入MDC和返回的map中
     */
    private static Map<String, String> safeGetMdcContext() {
        // 获取当前 MDC 副本（可能为空）
        Map<String, String> mdcMap = MDC.getCopyOfContextMap();
        // 若为空，创建新的 Map
        Map<String, String> safeMap = (mdcMap == null) ? new ConcurrentHashMap<>() : mdcMap;

        // 检查并补全 traceId
        if (!safeMap.containsKey(TRACE_ID_KEY)) {
            // The map is a copy of MDC, so adding traceId to it does not reach the thread's MDC.
            // The put below keeps both in step.
            String traceId = generateTraceId();
            safeMap.put(TRACE_ID_KEY, traceId);
            // 同步回 MDC（保证当前线程有值）
            MDC.put(TRACE_ID_KEY, traceId);
        }

        return safeMap;
    }

    /**
     * 从 Reactor Context 中恢复 MDC 到当前线程
     */
    private static void restoreMdc(ContextView contextView) {
        // A null context clears every MDC key on this thread, not just traceId.
        if (contextView == null) {
            MDC.clear();
            return;
        }

        // 从 Context 中获取保存的 MDC 上下文
        Map<String, String> mdcContext = contextView
                .getOrEmpty(MDC_CONTEXT_KEY)
                .map(obj -> (Map<String, String>) obj)
                .orElse(new ConcurrentHashMap<>());

        // 替换当前线程的 MDC（而非新增，避免残留旧数据）
        if (!mdcContext.isEmpty()) {
            // setContextMap replaces the whole thread MDC, so keys absent from the saved map are
            // dropped.
            MDC.setContextMap(mdcContext);
        } else {
            MDC.clear();
        }
    }

    /**
     * 为 Mono 添加 MDC（traceId）自动传递能力
     * 核心：无论下游 Mono 如何切换线程，都能保证 MDC 从上游完整传递
     */
    public static <T> Mono<T> wrapMdc(Mono<T> mono) {
        return mono
                // doOnEach：每个信号（onNext/onError/onComplete）执行前恢复 MDC
                .doOnEach(signal -> {
                    // 恢复当前线程的 MDC（来自 Context）
                    restoreMdc(signal.getContextView());
                })
                // contextWrite：在上游 Context 中注入 MDC 上下文
                .contextWrite(context -> {
                    // 获取 Context 中的信息
                    restoreMdc(context);

                    // 获取当前 MDC（缺少 traceId 时自动生成）
                    Map<String, String> currentMdc = safeGetMdcContext();
                    // Runs at subscription and applies to operators above it. restoreMdc first
                    // replaces the thread's MDC with what the subscriber Context holds, or clears
                    // it. MDC set on the thread before subscribing therefore survives only if that
                    // Context carries it, and a missing traceId is then generated.
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                })
                // 链路结束后清除 MDC，避免线程池线程复用导致的 MDC 污染
                .doFinally(signalType -> MDC.clear());
    }

    /**
     * 为 Flux 添加 MDC（traceId）自动传递能力
     * 适合异步流场景（如第三方接口分页返回、批量任务处理等）
     */
    public static <T> Flux<T> wrapMdc(Flux<T> flux) {
        // This variant has no doFinally, so MDC stays on the thread after the stream ends.
        // wrapMdcAndRemove adds that cleanup.
        return flux
                // 1. 每个数据元素处理前恢复 MDC
                .doOnEach(signal -> {
                    restoreMdc(signal.getContextView());
                })
                // 2. 注入 MDC 到 Context（与 Mono 逻辑一致），在 doOnEach 下游，它才能读到
                .contextWrite(context -> {
                    restoreMdc(context);
                    Map<String, String> currentMdc = safeGetMdcContext();
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                });
    }

    public static <T> Flux<T> wrapMdcAndRemove(Flux<T> flux) {
        return flux
                // 1. 每个数据元素处理前恢复 MDC
                .doOnEach(signal -> {
                    restoreMdc(signal.getContextView());
                })
                // 2. 注入 MDC 到 Context（与 Mono 逻辑一致），在 doOnEach 下游，它才能读到
                .contextWrite(context -> {
                    restoreMdc(context);
                    Map<String, String> currentMdc = safeGetMdcContext();
                    return context.put(MDC_CONTEXT_KEY, currentMdc);
                })
                // 3. 流终止时清空 MDC（避免线程复用污染）
                .doFinally(signalType -> {
                    System.out.println("清除======================");
                    MDC.clear();
                });
    }
    public static String getCurrentTraceId() {
        String traceId = MDC.get(TRACE_ID_KEY);
        // A generated id is not written to MDC, so repeated calls with an empty MDC return
        // different ids.
        return traceId != null ? traceId : generateTraceId();
    }
    public static Runnable wrapRunnableWithTraceId(Runnable task, String traceId) {
        return () -> {
            MDC.put(TRACE_ID_KEY, traceId);
            try {
                task.run();
            } finally {
                // Clears every MDC key, not only traceId, including any the thread held before the
                // task.
                MDC.clear(); // 线程结束时清理
            }
        };
    }
}
