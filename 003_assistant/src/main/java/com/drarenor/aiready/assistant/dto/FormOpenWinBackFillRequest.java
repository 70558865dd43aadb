package com.drarenor.aiready.assistant.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 开窗回填请求
 *
 * 包含以下字段：
 * - openWinConfigId: 开窗配置ID
 * - data: 回填数据列表
 * - path: 路径信息
 * - schema: 模式信息
 *
 * <p>主要方法：
 * <ul>
 *   <li>getOpenWinConfigId(): 获取开窗配置ID</li>
 *   <li>setOpenWinConfigId(String openWinConfigId): 设置开窗配置ID</li>
 *   <li>getData(): 获取回填数据</li>
 *   <li>setData(List<Map<String, Object>> data): 设置回填数据</li>
 *   <li>getPath(): 获取路径信息</li>
 *   <li>setPath(String path): 设置路径信息</li>
 *   <li>getSchema(): 获取模式信息</li>
 *   <li>setSchema(String schema): 设置模式信息</li>
 * </ul>
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class FormOpenWinBackFillRequest extends FormRequestBase {

    /**
     * 开窗配置ID
     */
    private String openWinConfigId;

    /**
     * 回填数据
     */
    private List<Map<String, Object>> data;

    /**
     * 路径
     */
    private String path;

    /**
     * 模式
     */
    private String schema;
}
