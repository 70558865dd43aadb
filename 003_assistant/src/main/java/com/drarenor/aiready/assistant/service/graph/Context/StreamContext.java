/*
 * Holds one streaming request's subscription, SSE sink and text type, and tears them down at most
 * once, however many callers ask.
 */
package com.drarenor.aiready.assistant.service.graph.Context;

import com.drarenor.aiready.assistant.util.TextType;
import com.drarenor.aiready.assistant.vo.GraphNodeResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.Disposable;
import reactor.core.publisher.Sinks;

@Data
public class StreamContext {
    private Disposable disposable;
    private Sinks.Many<ServerSentEvent<GraphNodeResponse>> sink;
    private TextType textType;
    /**
     * Set once by the first cleanup call and never reset, so a context cannot be cleaned again.
     */
    private final AtomicBoolean cleaned = new AtomicBoolean(false);

    public void cleanup() {
        // compareAndSet lets exactly one thread, the first, go on to release the resources.
        if (!cleaned.compareAndSet(false, true)) {
            return; // 已经清理过了
        }

        // 1. 先取消 Disposable
        Disposable localDisposable = this.disposable;
        if (localDisposable != null && !localDisposable.isDisposed()) {
            try {
                // The subscription is disposed before the sink is completed, and any exception is
                // swallowed, so the completion step below is still tried.
                localDisposable.dispose();
            } catch (Exception e) {
            }
        }
        // 2. 再检查 Sink
        Sinks.Many<ServerSentEvent<GraphNodeResponse>> localSink = this.sink;
        if (localSink != null) {
            try {
                // The emit result is ignored, so a sink that has already ended or failed is left
                // as it is.
                localSink.tryEmitComplete();
            } catch (Exception e) {
            }
        }
    }


    public boolean isCleaned() {
        return cleaned.get();
    }
}
