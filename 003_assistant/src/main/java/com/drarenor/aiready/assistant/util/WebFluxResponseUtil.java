/*
 * Static helpers that set a WebFlux response's status, headers and cookies through the
 * ServerWebExchange. Each helper changes the response in place, so it must run before the response
 * is committed. Only redirect returns a Mono; that Mono completes the response and does nothing
 * until it is subscribed. setCharacterEncoding keeps the current type and subtype but replaces the
 * parameters with just the given charset. It does nothing when no Content-Type is set yet, and an
 * unknown charset name makes Charset.forName throw.
 */
package com.drarenor.aiready.assistant.util;

import java.nio.charset.Charset;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class WebFluxResponseUtil {

    /**
     * 设置响应的字符编码（Content-Type中的charset）
     */
    public static void setCharacterEncoding(ServerWebExchange exchange, String charset) {
        // 获取当前Content-Type
        MediaType currentMediaType = exchange.getResponse().getHeaders().getContentType();

        // 仅在已有Content-Type时更新
        if (currentMediaType != null) {
            // 更新Content-Type中的字符编码
            exchange.getResponse().getHeaders().setContentType(
                    new MediaType(currentMediaType.getType(),
                            currentMediaType.getSubtype(),
                            Charset.forName(charset)));

        }
    }

    /**
     * 设置响应头
     */
    public static void setHeader(ServerWebExchange exchange, String key, String value) {
        // HttpHeaders.set replaces every existing value of the header rather than appending.
        exchange.getResponse().getHeaders().set(key, value);
    }

    /**
     * 设置Content-Type响应头
     */
    public static void setContentType(ServerWebExchange exchange, String contentType) {
        // A malformed string makes parseMediaType throw InvalidMediaTypeException.
        exchange.getResponse().getHeaders().setContentType(MediaType.parseMediaType(contentType));
    }

    /**
     * 设置SSE响应的标准头
     */
    public static void configSseResponse(ServerWebExchange exchange) {
        setContentType(exchange, "text/event-stream;charset=UTF-8");
        setHeader(exchange, "Cache-Control", "no-cache");
        setHeader(exchange, "Connection", "keep-alive");
        // The wildcard lets a page from any origin read the stream.
        setHeader(exchange, "Access-Control-Allow-Origin", "*");
        setHeader(exchange, "Access-Control-Allow-Headers", "Cache-Control");
    }

    /**
     * 设置HTTP状态码
     */
    public static void setStatusCode(ServerWebExchange exchange, HttpStatus status) {
        exchange.getResponse().setStatusCode(status);
    }

    /**
     * 添加Cookie
     */
    public static void addCookie(ServerWebExchange exchange, String name, String value) {
        // The cookie is sent for every path on the host and expires after 3600 seconds, which is
        // one hour.
        ResponseCookie cookie = ResponseCookie.from(name, value)
                .path("/")
                .maxAge(3600L)
                .httpOnly(true)
                .build();
        // The cookies are a multi-value map, so adding the same name twice queues two cookies.
        exchange.getResponse().getCookies().add(name, cookie);
    }

    /**
     * 重定向
     */
    public static Mono<Void> redirect(ServerWebExchange exchange, String url) {
        setStatusCode(exchange, HttpStatus.FOUND);
        setHeader(exchange, "Location", url);
        // The 302 status and Location header are set before setComplete ends the response with no
        // body.
        return exchange.getResponse().setComplete();
    }
}
