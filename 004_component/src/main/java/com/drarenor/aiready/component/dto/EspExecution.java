/*
 * Serializable result code and description of a call, with accessors generated by Lombok.
 */
package com.drarenor.aiready.component.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 统一调用返回：code 为 "0" 表示成功
 */
@Data
public class EspExecution implements Serializable {
    private String code;
    private String description;
}
