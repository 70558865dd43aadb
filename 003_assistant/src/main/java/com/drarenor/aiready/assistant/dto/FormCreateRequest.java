/*
 * Request for creating a form: FormRequestBase's shared fields plus an initialData map.
 */
package com.drarenor.aiready.assistant.dto;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新增表单请求
 *
 * <p>继承：
 * <ul>
 *   <li>FormRequestBase（该类中字段为公共字段）</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormCreateRequest extends FormRequestBase {
    /**
     * With callSuper false, equals and hashCode compare only this map.
     */
    private Map<String, Object> initialData;
}
