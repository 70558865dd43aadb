/*
 * Adds an "openWinSelect" list to the edit response, stored in the response's own map next to the
 * inherited patch entry. addOpenWinSelectItem creates the list on first use and appends one
 * six-key item per call.
 */
package com.drarenor.aiready.assistant.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 编辑表单返回
 * 继承自FormEditResponse，专门用于CUI数据编辑场景
 * 扩展了openWinSelect字段以支持更复杂的选择场景
 *
 * <p>主要方法：
 * <ul>
 *   <li>getOpenWinSelect(): 获取开窗选择数据列表</li>
 *   <li>setOpenWinSelect(List<Map<String, Object>> openWinSelect): 设置开窗选择数据列表</li>
 *   <li>addOpenWinSelectItem(...): 添加开窗选择项</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormCuiDataEditResponse extends FormEditResponse {

    /**
     * 获取openWinSelect字段
     */
    public List<Map<String, Object>> getOpenWinSelect() {
        // The List cast fails at once if another type is stored under the key. The element types
        // are unchecked.
        return (List<Map<String, Object>>) this.get("openWinSelect");
    }

    /**
     * 设置openWinSelect字段
     */
    public void setOpenWinSelect(List<Map<String, Object>> openWinSelect) {
        this.put("openWinSelect", openWinSelect);
    }

    /**
     * 添加openWinSelect项目
     */
    @SuppressWarnings("unused")
    public void addOpenWinSelectItem(String id, String title, Object fields, Object rows, Object picklists, List<String> schemas) {
        List<Map<String, Object>> openWinSelect = this.getOpenWinSelect();
        if (openWinSelect == null) {
            openWinSelect = new ArrayList<>();
            // The new list is stored before the append, so the appended item lands in the list the
            // response holds.
            this.setOpenWinSelect(openWinSelect);
        }

        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("title", title);
        item.put("fields", fields);
        item.put("rows", rows);
        item.put("picklists", picklists);
        item.put("schemas", schemas);

        // An immutable list passed to setOpenWinSelect makes this add throw. Repeated ids are not
        // merged, and null arguments are kept as null entries.
        openWinSelect.add(item);
    }
}
