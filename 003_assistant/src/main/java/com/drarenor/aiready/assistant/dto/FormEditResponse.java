package com.drarenor.aiready.assistant.dto;

import com.drarenor.aiready.assistant.graph.entity.Operation;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑表单返回
 * 包含操作列表
 *
 * <p>继承：
 * <ul>
 *   <li>FormResponseBase</li>
 * </ul>
 * </p>
 *
 * <p>主要字段：
 * <ul>
 *   <li>patch: 操作列表</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FormEditResponse extends FormResponseBase {
    /**
     * 操作列表；like the base class's fields it is kept as the map entry "patch", so it is
     * serialized and parsed with the other entries.
     */
    public List<Operation> getPatch() {
        return (List<Operation>) get("patch");
    }
    public void setPatch(List<Operation> patch) {
        put("patch", patch);
    }
}
