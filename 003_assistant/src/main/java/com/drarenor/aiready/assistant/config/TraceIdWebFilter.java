package com.drarenor.aiready.assistant.config;

import com.drarenor.aiready.assistant.annotation.Assistant_SSE_API;
import com.drarenor.aiready.assistant.util.ReactorMdcUtil;
import com.drarenor.aiready.assistant.util.WebFluxResponseUtil;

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
 *		TraceId WebFilter - 适用于WebFlux环境
 *		支持从请求头获取traceId，自动生成并添加到响应头
 *		特别处理SSE请求的流式响应
 */
@Slf4j
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TraceIdWebFilter implements WebFilter {
	/**
	 * TraceId请求头名称：traceId
	 */
	private static final String TRACE_ID_HEADER = "traceId";
	/**
	 * Finds the controller method of a request; web filters run before the dispatcher does so.
	 */
	@Autowired
	private RequestMappingHandlerMapping requestMappingHandlerMapping;
	/**
	 * Highest precedence, so the trace id is in place before any other filter runs.
	 */
	@Override
	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		// 防御性检查：避免空指针异常
		if (Objects.isNull(exchange) || Objects.isNull(chain)) {
			log.warn("TraceIdWebFilter received null exchange or chain, skip traceId processing");
			// Completes without calling the chain, so the request goes no further.
			return Mono.empty();
		}
		// 初始化或获取上下文中的 TraceId
		return initTraceIdContext(exchange)
				.flatMap(traceIdContext -> {
					// 判断是否为 SSE 请求（特殊处理）
					return Mono.fromCallable(() -> isSseApiRequest(exchange))
							.flatMap(isSseRequest -> {
								// SSE streams need their response headers set and MDC cleared only
								// when the stream ends.
								if (isSseRequest) {
									return processSseRequest(exchange, chain, traceIdContext);
								}
								// 非 SSE 请求继续后续过滤链
								return chain.filter(exchange)
										.contextWrite(traceIdContext)
										.doFinally(signalType -> MDC.clear());
							});
				});
	}
	
	/**
	 * 初始化 TraceId 上下文
	 * @param exchange ServerWebExchange
	 * @return Mono<Context> TraceId上下文
	 */
	private Mono<Context> initTraceIdContext(ServerWebExchange exchange) {
		// Deferred, so the header is read only on subscription.
		return Mono.fromCallable(() -> {
			Context traceIdContext;
			// 从请求头获取或自动生成 TraceId
			String traceIdFromHeader = exchange.getRequest().getHeaders().getFirst(TRACE_ID_HEADER);
			// A header value is used as given. Only generated ids are echoed back in the response
			// header.
			if (StringUtils.hasText(traceIdFromHeader)) {
				traceIdContext = ReactorMdcUtil.setTraceIdContext(traceIdFromHeader);
				log.info("初始化TraceId（请求头）: {}, path: {}", traceIdFromHeader, exchange.getRequest().getPath());
			} else {
				traceIdContext = ReactorMdcUtil.initTraceIdContext();
				// Read only after initTraceIdContext, which produced the id.
				String traceId = ReactorMdcUtil.getCurrentTraceId();
				log.info("初始化TraceId（自动生成）: {}, path: {}", traceId, exchange.getRequest().getPath());
				// 将新生成的 TraceId 添加到响应头（方便客户端追踪）
				exchange.getResponse().getHeaders().add(TRACE_ID_HEADER, traceId);
			}
			return traceIdContext;
		});
	}
	
	/**
	 * 处理 SSE 请求（配置响应 + 流处理 + 清理上下文）
	 * @param exchange ServerWebExchange
	 * @param chain WebFilterChain
	 * @param traceIdContext TraceId上下文
	 * @return Mono<Void> 处理结果
	 */
	private Mono<Void> processSseRequest(ServerWebExchange exchange, WebFilterChain chain, Context traceIdContext) {
		// Captured up front for the fallback log below.
		String traceId = ReactorMdcUtil.getCurrentTraceId();
		// Catches only synchronous failures while setting headers and assembling the chain. Errors
		// during streaming reach onErrorResume instead.
		try {
			// 1. 配置 SSE 响应头（必须在过滤链执行前设置）
			WebFluxResponseUtil.configSseResponse(exchange);
			// 2. 执行后续过滤链 + 上下文写入 + 清理
			return chain.filter(exchange)
					.contextWrite(traceIdContext)
					.doFinally(signalType -> {
						// SSE 流结束时清理上下文
						String currentTraceId = ReactorMdcUtil.getCurrentTraceId();
						log.info("SSE请求处理完成，清理TraceId: {}, signalType: {}", currentTraceId, signalType);
						// doFinally fires on complete, error and cancel alike. Clearing MDC keeps
						// this id from leaking to the next task on a reused thread.
						MDC.clear();
					})
					.onErrorResume(e -> {
						// 异常处理：记录日志并清理上下文
						log.error("SSE请求处理异常，TraceId: {}", ReactorMdcUtil.getCurrentTraceId(), e);
						MDC.clear();
						// 错误继续向下传递，结束该流；不再重新执行过滤链（响应可能已开始输出）
						return Mono.error(e);
					});
		} catch (Exception e) {
			// 配置响应头失败时的兜底处理
			log.error("Process SSE request traceId failed, path: {}, traceId: {}", exchange.getRequest().getPath(), traceId, e);
			MDC.clear();
			// The request proceeds without SSE headers.
			return chain.filter(exchange); // 继续后续过滤链，不阻塞请求
		}
	}
	
	/**
	 * 判断是否为 SSE 请求（通过 HandlerMethod 注解识别）
	 * @param exchange ServerWebExchange
	 * @return true=SSE请求，false=普通请求
	 */
	private boolean isSseApiRequest(ServerWebExchange exchange) {
		try {
			// 获取最佳匹配的 HandlerMethod（路由匹配结果）
			Object handler = exchange.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
			// Web filters run before the dispatcher sets this attribute, so the handler is then
			// looked up through the request mappings (a lookup that completes at once).
			if (handler == null) {
				handler = requestMappingHandlerMapping.getHandler(exchange).toFuture().getNow(null);
			}
			// No matched handler means the request is treated as an ordinary one.
			if (handler == null) {
				return false;
			}
			// 验证是否为 HandlerMethod（控制器方法）
			if (!(handler instanceof HandlerMethod handlerMethod)) {
				return false;
			}
			// 检查方法是否标注 @Assistant_SSE_API 注解
			return handlerMethod.hasMethodAnnotation(Assistant_SSE_API.class);
		} catch (Exception e) {
			log.error("判断SSE请求失败，path: {}", exchange.getRequest().getPath(), e);
			return false; // 异常保守处理：按普通请求处理
		}
	}
}
