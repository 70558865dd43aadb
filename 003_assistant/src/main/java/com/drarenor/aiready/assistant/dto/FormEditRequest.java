package com.drarenor.aiready.assistant.dto;

import com.drarenor.aiready.assistant.graph.entity.Operation;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑表单请求
 * 包含操作列表
 *
 * <p>主要方法：
 * <ul>
 *   <li>getOperations(): 获取操作列表</li>
 *   <li>setOperations(List<Operation> operations): 设置操作列表</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormEditRequest extends FormRequestBase {
    /**
     * 操作列表
     */
    private List<Operation> operations;
}
