/*
 * Writes headers onto a WebFlux response before its body is sent. configSseResponse combines the
 * two helpers to mark a reply as a UTF-8 event stream that is not cached, stays open and can be
 * read from any origin.
 */
package com.drarenor.aiready.graph.rag.management.util;

import org.springframework.http.MediaType;
import org.springframework.web.server.ServerWebExchange;

/**
 * 响应头工具类
 */
public class WebFluxResponseUtil {

    /**
     * 设置响应头
     */
    public static void setHeader(ServerWebExchange exchange, String key, String value) {
        // set replaces every existing value of the header instead of adding one more.
        exchange.getResponse().getHeaders().set(key, value);
    }

    /**
     * 设置Content-Type响应头
     */
    public static void setContentType(ServerWebExchange exchange, String contentType) {
        // parseMediaType throws InvalidMediaTypeException on a malformed string.
        exchange.getResponse().getHeaders().setContentType(MediaType.parseMediaType(contentType));
    }

    /**
     * 设置SSE响应的标准头
     */
    public static void configSseResponse(ServerWebExchange exchange) {
        setContentType(exchange, "text/event-stream;charset=UTF-8");
        // LlmJobsTest checks this Cache-Control value on the stream search response.
        setHeader(exchange, "Cache-Control", "no-cache");
        setHeader(exchange, "Connection", "keep-alive");
        setHeader(exchange, "Access-Control-Allow-Origin", "*");
        // Listing Cache-Control here lets browsers send that request header on cross-origin
        // requests.
        setHeader(exchange, "Access-Control-Allow-Headers", "Cache-Control");
    }
}
