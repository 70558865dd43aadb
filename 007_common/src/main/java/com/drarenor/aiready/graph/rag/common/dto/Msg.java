/*
 * Envelope for API replies built by the two factories: ok gives code 0, message "ok" and the
 * payload, and error gives code -1, the message and null data.
 */
package com.drarenor.aiready.graph.rag.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口返回结果：code 0 为成功，data 为数据；失败时 code 为 -1，msg 为错误信息
 */
@Data
@AllArgsConstructor
public class Msg {
    private int code;
    private String msg;
    private Object data;

    public static Msg ok(Object data) {
        return new Msg(0, "ok", data);
    }

    public static Msg error(String msg) {
        return new Msg(-1, msg, null);
    }
}
