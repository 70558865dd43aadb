package com.drarenor.aiready.assistant.dto;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 列表查询反馈返回
 * 数据存放在Map对象中
 *
 * <p>主要方法：
 * <ul>
 *   <li>setFormData(Map<String, Object> formData): 设置表单数据</li>
 *   <li>getFormData(): 获取表单数据</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormDataListResponse extends FormResponseBase {
    public void setFormData(Map<String, Object> formData) {
        this.put("formData", formData);
    }

    public Map<String, Object> getFormData() {
        // Unchecked cast. A non-Map value under "formData" throws ClassCastException, and a
        // missing entry returns null.
        return (Map<String, Object>) this.get("formData");
    }
}
