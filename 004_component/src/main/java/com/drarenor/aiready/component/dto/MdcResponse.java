/*
 * Serializable holder of an execution result and business data map; EspService reads data.prod.uid
 * and data.prod.name from it.
 */
package com.drarenor.aiready.component.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class MdcResponse implements Serializable {
    /**
     * 统一调用返回
     */
    private EspExecution execution;
    /**
     * 返回的业务参数map对象
     */
    private Map<String,Object> data;
}
