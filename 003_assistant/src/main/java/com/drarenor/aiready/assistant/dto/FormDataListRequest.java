package com.drarenor.aiready.assistant.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数据列表请求
 *
 * <p>主要方法：
 * <ul>
 *   <li>getPageInfo(): 获取分页信息</li>
 *   <li>setPageInfo(Map<String, Object> pageInfo): 设置分页信息</li>
 *   <li>getSearchInfo(): 获取查询条件</li>
 *   <li>setSearchInfo(List<Map<String, Object>> searchInfo): 设置查询条件</li>
 *   <li>getSortInfo(): 获取排序条件</li>
 *   <li>setSortInfo(List<Map<String, Object>> sortInfo): 设置排序条件</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormDataListRequest extends FormRequestBase {
    /**
     * 分页信息键值对
     */
    private Map<String, Object> pageInfo;

    /**
     * 查询条件
     */
    private List<Map<String, Object>> searchInfo;

    /**
     * 排序条件
     */
    private List<Map<String, Object>> sortInfo;
}
