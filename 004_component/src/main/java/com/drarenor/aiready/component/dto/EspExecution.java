package com.drarenor.aiready.component.dto;

import lombok.Data;

/**
 * 统一调用返回：code 为 "0" 表示成功
 */
@Data
public class EspExecution {
    private String code;
    private String description;
}
