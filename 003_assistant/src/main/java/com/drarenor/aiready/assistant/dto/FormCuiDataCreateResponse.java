package com.drarenor.aiready.assistant.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新增表单返回
 * 继承自FormCreateResponse，专门用于CUI数据创建场景
 * 扩展了openWinSelect字段以支持更复杂的选择场景
 *
 * 属性：
 * {
 * 	"openWinSelect": [{
 * 		"id": "6B6889C8CCCA4EB787014CB6D73762575VK1JG00000",
 * 		"title": "收票单位选择订单",
 * 		"fields": ["fac", "custName", "openwinId"],
 * 		"rows": [[
 * 			"A001",
 * 			"服饰发展有限公司",
 * 			"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
 * 		]],
 * 		"picklists": {
 * 			"fac": [{
 * 				"value": "A001",
 * 				"label": "广州公司"
 * 			}, {
 * 				"value": "A002",
 * 				"label": "高雄公司"
 * 			}],
 * 			"custno": [{
 * 				"value": "Q0208XXX",
 * 				"label": "..."
 * 			}, {
 * 				"value": "Q0208Y9F",
 * 				"label": "..."
 * 			}, {
 * 				"value": "Q0208YTK",
 * 				"label": "..."
 * 			}]
 * 		},
 * 		"schemas": [
 * 			"oobx_supcust.fac",
 * 			"oobx_supcust.custNo"
 * 		]
 *    }
 * }
 *
 * 主要方法：
 * - getOpenWinSelect(): 获取开窗选择数据列表
 * - setOpenWinSelect(List<Map<String, Object>> openWinSelect): 设置开窗选择数据列表
 * - addOpenWinSelectItem(...): 添加开窗选择项
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormCuiDataCreateResponse extends FormCreateResponse {

    /**
     * 获取openWinSelect字段
     */
    public List<Map<String, Object>> getOpenWinSelect() {
        // Unchecked cast. Element types are not checked, so a list with the wrong contents fails
        // only when its items are read.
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
        // The list is created on first add and stored, so later calls append to the same list. A
        // list passed to setOpenWinSelect is modified in place, and an unmodifiable one makes add
        // throw.
        List<Map<String, Object>> openWinSelect = this.getOpenWinSelect();
        if (openWinSelect == null) {
            openWinSelect = new ArrayList<>();
            this.setOpenWinSelect(openWinSelect);
        }

        // Each item has the id, title, fields, rows, picklists and schemas keys shown in the class
        // example. Null arguments are stored as null values.
        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("title", title);
        item.put("fields", fields);
        item.put("rows", rows);
        item.put("picklists", picklists);
        item.put("schemas", schemas);

        openWinSelect.add(item);
    }
}
