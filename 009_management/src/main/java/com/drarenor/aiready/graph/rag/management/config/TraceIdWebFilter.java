/*
 * Runs ahead of other WebFilters and gives each request a trace id, taken from the traceId request
 * header or generated through ReactorMdcUtil, and carried into the downstream chain as a Reactor
 * Context. It then looks up the handler method that will serve the request; when that method
 * carries @SSE_API, WebFluxResponseUtil.configSseResponse prepares the response first, and
 * completion and errors are logged. Both branches clear the MDC when the chain's Mono terminates
 * or is cancelled.
 */
package com.drarenor.aiready.graph.rag.management.config;

import com.drarenor.aiready.graph.rag.agent.util.ReactorMdcUtil;
import com.drarenor.aiready.graph.rag.management.annotation.SSE_API;
import com.drarenor.aiready.graph.rag.management.util.WebFluxResponseUtil;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

/**
 * WebFlux链路追踪ID生成WebFilter（核心拦截器）
 * 核心功能：
 *   1.  TraceId生成/透传：优先透传HTTP请求头中的[traceId]，无则自动生成
 *   2.  全链路注入：将TraceId注入Reactor上下文+SLF4J MDC，日志/Bean/线程池可直接获取
 *   3.  MDC隔离：    请求完成后自动清理MDC，避免线程复用导致的TraceId错乱
 *   4.  透传传递：   自动生成的TraceId写入HTTP响应头，前端/上游服务可感知唯一请求ID
 *   5.  SSE适配：    自动识别@SSE_API注解的流式接口，配置SSE必要响应头，且处理完成后可靠清理MDC
 *   6.  异步增强：   兼容Mono/Flux异步流，doFinally确保最终清理，避免异步场景MDC遗漏
 *
 */
@Component("graphTraceIdWebFilter")
@Order(Ordered.HIGHEST_PRECEDENCE)
@Slf4j
public class TraceIdWebFilter implements WebFilter {

    /**
     * Header name read on the request and, for generated ids, written on the response.
     */
    private static final String TRACE_ID_HEADER = "traceId";

    @Autowired
    private RequestMappingHandlerMapping handlerMapping;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // 判空处理，避免NPE
        if (Objects.isNull(exchange) || Objects.isNull(chain)) {
            log.warn("TraceIdWebFilter received null exchange or chain, skip traceId processing");
            // A null exchange or chain ends here with an empty Mono; the chain is not invoked at
            // all.
            return Mono.empty();
        }

        // Order of steps: the context is built first, then the SSE check, then the chain;
        // contextWrite attaches the trace context to the chain's subscription, so everything
        // inside chain.filter can read it.
        return initTraceIdContext(exchange)
                .flatMap(traceIdContext ->
                        // 判断是否为SSE请求（检查@SSE_API注解）
                        Mono.fromCallable(() -> isSseApiRequest(exchange))
                                .flatMap(isSseRequest -> {
                                    // doFinally fires on completion, error or cancellation, so
                                    // MDC.clear runs however the request ends.
                                    if (isSseRequest) {
                                        // 处理SSE请求：配置响应头并订阅
                                        return processSseRequest(exchange, chain, traceIdContext);
                                    } else {
                                        // 处理普通HTTP请求
                                        return chain.filter(exchange)
                                                .contextWrite(traceIdContext)
                                                .doFinally(signalType -> MDC.clear());
                                    }
                                })
                );
    }

    /**
     * 处理SSE请求：配置响应头 + 增强清理
     */
    private Mono<Void> processSseRequest(ServerWebExchange exchange, WebFilterChain chain, Context traceIdContext) {
        // Read before the try so the catch block can still log it.
        String traceId = ReactorMdcUtil.getCurrentTraceId(); // 提前获取，避免后续丢失
        try {
            // 1. 配置SSE必要响应头
            WebFluxResponseUtil.configSseResponse(exchange);

            // 2. 订阅SSE流：doFinally确保任何情况都清理MDC
            return chain.filter(exchange)
                    .contextWrite(traceIdContext)
                    .doFinally(signalType -> {
                        String currentTraceId = ReactorMdcUtil.getCurrentTraceId();
                        log.info("SSE请求处理完成，清理TraceId: {}, signalType: {}", currentTraceId, signalType);
                        MDC.clear(); // 双重兜底
                    })
                    .onErrorResume(e -> {
                        // Logs and re-emits the same error, so it still reaches upstream error
                        // handling; doFinally above runs as well.
                        log.error("SSE请求处理异常，TraceId: {}", ReactorMdcUtil.getCurrentTraceId(), e);
                        MDC.clear();
                        // 出错后把异常交给上层处理，不重新执行过滤链（处理器已执行，响应可能已提交）
                        return Mono.error(e);
                    });

        } catch (Exception e) {
            // Reached when configSseResponse or building the chain throws; the chain then runs
            // without the trace context and without the final MDC clear.
            log.error("Process SSE request traceId failed, path: {}, traceId: {}",
                    exchange.getRequest().getPath(), traceId, e);
            MDC.clear();
            // 降级：继续执行链路，不影响接口使用
            return chain.filter(exchange);
        }
    }

    /**
     * 判断当前请求是否为带@SSE_API注解的流式接口
     */
    private boolean isSseApiRequest(ServerWebExchange exchange) {
        try {
            // 先取BEST_MATCHING_HANDLER_ATTRIBUTE；过滤器在分发之前执行，该属性此时尚未设置，
            // 故再通过RequestMappingHandlerMapping匹配处理器（其匹配同步完成，结果立即可取）
            Object handler = exchange.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
            if (handler == null) {
                // getHandler returns a Mono; getNow(null) yields its value only if it has already
                // completed, otherwise null, and a Mono that completes empty also yields null,
                // both counting as not SSE.
                handler = handlerMapping.getHandler(exchange).toFuture().getNow(null);
            }

            // Returns false when no handler method matches the request.
            if (handler == null) {
                return false; // 找不到处理器，认为不是SSE请求
            }

            // Only annotated controller methods qualify; any other handler type is treated as a
            // plain request.
            if (!(handler instanceof HandlerMethod)) {
                return false; // 不是方法级处理器，认为不是SSE请求
            }

            HandlerMethod method = (HandlerMethod) handler;
            return method.hasMethodAnnotation(SSE_API.class);
        } catch (Exception e) {
            log.error("判断SSE请求失败，path: {}", exchange.getRequest().getPath(), e);
            // Any failure during lookup falls back to the plain-request branch.
            return false; // 异常时降级为非SSE请求，不影响主流程
        }
    }

    private Mono<Context> initTraceIdContext(ServerWebExchange exchange) {
        // fromCallable defers reading the header until subscription, so each subscription builds
        // its own context.
        return Mono.fromCallable(() -> {
            String traceIdFromHeader = exchange.getRequest()
                    .getHeaders()
                    .getFirst(TRACE_ID_HEADER);

            Context traceIdContext;
            // hasText rejects null, empty and whitespace-only values, which then get a generated
            // id instead.
            if (StringUtils.hasText(traceIdFromHeader)) {
                traceIdContext = ReactorMdcUtil.setTraceIdContext(traceIdFromHeader);
                log.info("初始化TraceId（请求头）: {}, path: {}", traceIdFromHeader, exchange.getRequest().getPath());
            } else {
                traceIdContext = ReactorMdcUtil.initTraceIdContext();
                String traceId = ReactorMdcUtil.getCurrentTraceId();
                log.info("初始化TraceId（自动生成）: {}, path: {}", traceId, exchange.getRequest().getPath());
                // Only generated ids are added to the response header; an id supplied in the
                // request header is not echoed back.
                exchange.getResponse().getHeaders().add(TRACE_ID_HEADER, traceId);
            }

            return traceIdContext;
        });

    }

}
