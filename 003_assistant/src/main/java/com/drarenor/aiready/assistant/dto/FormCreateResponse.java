package com.drarenor.aiready.assistant.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新增表单返回
 * 数据存放在Map对象中
 *
 * <p>主要方法：
 * <ul>
 *   <li>setFormId(String formId): 设置表单ID</li>
 *   <li>getFormId(): 获取表单ID</li>
 *   <li>setFormData(Object formData): 设置表单数据</li>
 *   <li>getFormData(): 获取表单数据</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormCreateResponse extends FormResponseBase {

    /**
     * The value is kept in the "formId" map entry, not in a field. A non-String value under that
     * key throws ClassCastException here.
     */
    public String getFormId() {
        return (String) this.get("formId");
    }

    /**
     * 设置formId字段
     */
    public void setFormId(String formId) {
        this.put("formId", formId);
    }

    /**
     * 获取formData字段
     */
    public Object getFormData() {
        // Untyped here. FormDataListResponse stores a Map under this same "formData" key.
        return this.get("formData");
    }

    /**
     * 设置formData字段
     */
    public void setFormData(Object formData) {
        this.put("formData", formData);
    }
}
