/*
 * Splits a finished text into pieces by strategy, wraps each piece in a plain ChatResponse, and
 * can space the pieces out in time to look like a live model stream.
 */
package com.drarenor.aiready.assistant.component;

import com.drarenor.aiready.assistant.component.domain.SplitStrategy;
import com.drarenor.aiready.assistant.util.ChatResponseUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

/**
 * Turns a finished text into a stream of chat responses, cut by the given strategy.
 */
@Component
public class StreamService {

    public Flux<ChatResponse> buildChatResponseFlux(String content, SplitStrategy strategy, long delayMs) {
        // Null content is treated as "". With CHAR that yields no pieces at all, while the other
        // strategies yield one empty piece.
        String text = content == null ? "" : content;
        List<String> pieces = new ArrayList<>();
        switch (strategy) {
            case ALL_JSON -> pieces.add(text);
            // Splits by code point rather than char, so a character outside the BMP stays whole
            // instead of being cut into two surrogate halves.
            case CHAR -> text.codePoints().forEach(c -> pieces.add(new String(Character.toChars(c))));
            // The lookbehind splits after each whitespace character and keeps it, so "a b" gives
            // "a " and "b" and joining the pieces gives back the text.
            case WORD -> pieces.addAll(List.of(text.split("(?<=\\s)")));
            case SENTENCE -> pieces.addAll(List.of(text.split("(?<=[。！？.!?\\n])")));
        }
        Flux<ChatResponse> flux = Flux.fromIterable(pieces).map(ChatResponseUtil::createPureResponse);
        // A delay is added only for more than one piece, so a single piece is emitted with no
        // wait.
        return delayMs > 0 && pieces.size() > 1 ? flux.delayElements(Duration.ofMillis(delayMs)) : flux;
    }
}
