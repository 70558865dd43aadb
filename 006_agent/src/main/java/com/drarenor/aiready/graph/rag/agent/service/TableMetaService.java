/*
 * Reads and writes stored table metadata through the injected mapper, and builds text blocks that
 * describe a table together with its related tables. Each TableMeta carries a metastr text plus
 * sub-table and foreign-key-table values that hold JSON arrays of table names. The builder methods
 * look up the root table, parse those arrays with a fresh ObjectMapper, then fetch each named
 * table and append its metastr in list order. getAllSubTablesRecursive follows sub-table links
 * depth-first across levels, sharing one visited set and one result list with its helper. The
 * mapper is the only state shared between methods.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.db.bo.TableMeta;
import com.drarenor.aiready.graph.rag.db.mapper.TableMetaMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 表结构元数据服务类
 *
 */
@Service
public class TableMetaService {

    Logger log = LoggerFactory.getLogger(TableMetaService.class);

    /**
     * The field-injected mapper is the sole data source, and every lookup, including each
     * sub-table fetch, is a separate mapper call.
     */
    @Autowired
    private TableMetaMapper tableMetaMapper;

    /**
     * 获取数据库全部表结构信息
     *
     * @return String
     */
    public String getDbMeta() {
        // The description of the whole database comes back from the mapper as one string,
        // unchanged.
        return tableMetaMapper.getDbMeta();
    }

    /**
     * 获取表结构信息
     *
     * @param tableName 表名
     * @return String
     */
    public String getTableMeta(String tableName) {
        TableMeta tableMeta = tableMetaMapper.getTableMetaByName(tableName);
        // A missing table yields an empty string rather than null.
        return tableMeta == null ? "" : tableMeta.getMetastr();
    }

    /**
     * 获取表结构信息(带子表)
     *
     * @param tableName 表名
     * @return String
     */
    public String getTableMetaWithSubTables(String tableName) {
        TableMeta tableMeta = tableMetaMapper.getTableMetaByName(tableName);
        StringBuffer tableMetaStr = new StringBuffer();

        // An unknown root table returns an empty string with no JSON parsing and no further
        // lookups.
        if (tableMeta != null) {
            tableMetaStr.append(tableMeta.getMetastr());

            try {
                ObjectMapper mapper = new ObjectMapper();
                // subTables holds a JSON array of table names, e.g. ["b","c"]; a null value counts as
                // no sub-tables. If it fails to parse, the error is logged and only the root table's
                // metadata is returned.
                List<String> list = mapper.readValue(Objects.requireNonNullElse(tableMeta.getSubTables(), "[]"), new TypeReference<List<String>>() {
                });
                // Listed names without a metadata row are skipped silently, and each table that is
                // found is preceded by three newlines. For root R with sub-tables [b, c], the
                // result is R's text, three newlines, b's text, three newlines, c's text.
                for (String subTable : list) {
                    TableMeta subTableMeta = tableMetaMapper.getTableMetaByName(subTable);
                    if (subTableMeta != null) {
                        tableMetaStr.append("\n\n\n").append(subTableMeta.getMetastr());
                    }
                }
            } catch (JsonProcessingException e) {
                log.error("getTableMetaWithSubTables error: {}", e.getMessage());
            }

        }
        return tableMetaStr.toString();
    }

    /**
     * 获取表结构信息(带子表和外键表)
     *
     * @param tableName 表名
     * @return String
     */
    public String getTableMetaWithSubAndFkTable(String tableName) {
        TableMeta tableMeta = tableMetaMapper.getTableMetaByName(tableName);
        StringBuffer tableMetaStr = new StringBuffer();

        if (tableMeta != null) {
            tableMetaStr.append(tableMeta.getMetastr());

            // Both lists are parsed inside one try block. Invalid sub-table JSON therefore also
            // skips the foreign-key section, while invalid foreign-key JSON keeps the sub-table
            // section already appended.
            try {
                ObjectMapper mapper = new ObjectMapper();
                // A null sub-tables or foreign-key tables value counts as an empty list.
                List<String> subTableList = mapper.readValue(Objects.requireNonNullElse(tableMeta.getSubTables(), "[]"), new TypeReference<List<String>>() {
                });
                // The heading is written whenever the list is non-empty, even if none of its names
                // are found. For root R with sub-tables [s] and no foreign-key tables, the result
                // is R, two newlines, the sub-table heading line, then S's text and a newline.
                if (subTableList.size() > 0) {
                    tableMetaStr.append("\n\n").append("-- 子表信息如下：\n");
                }
                for (String subTable : subTableList) {
                    TableMeta subTableMeta = tableMetaMapper.getTableMetaByName(subTable);
                    if (subTableMeta != null) {
                        tableMetaStr.append(subTableMeta.getMetastr()).append("\n");
                    }
                }

                // Foreign-key tables follow the same pattern as sub-tables, under their own
                // heading, and are appended after all sub-tables.
                List<String> fkTableList = mapper.readValue(Objects.requireNonNullElse(tableMeta.getFkTables(), "[]"), new TypeReference<List<String>>() {
                });
                if (fkTableList.size() > 0) {
                    tableMetaStr.append("\n\n").append("-- 外键表信息如下：\n");
                }
                for (String fkTable : fkTableList) {
                    TableMeta fkTableMeta = tableMetaMapper.getTableMetaByName(fkTable);
                    if (fkTableMeta != null) {
                        tableMetaStr.append(fkTableMeta.getMetastr()).append("\n");
                    }
                }

            } catch (JsonProcessingException e) {
                log.error("getTableMetaWithSubAndFkTable error: {}", e.getMessage());
            }

        }
        return tableMetaStr.toString();

    }

    /**
     * 获取子表
     *
     * @param tableName 表名
     * @return List<String>
     */
    public List<String> getSubTables(String tableName) {
        // Only direct children are returned; getAllSubTablesRecursive covers deeper levels.
        TableMeta tableMeta = tableMetaMapper.getTableMetaByName(tableName);
        // Stays empty when the table is missing, its subTables value is null or its JSON cannot be parsed.
        List<String> list = new ArrayList<>();
        if (tableMeta != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                list = mapper.readValue(Objects.requireNonNullElse(tableMeta.getSubTables(), "[]"), new TypeReference<List<String>>() {
                });
            } catch (JsonProcessingException e) {
                log.error("getSubTables error: {}", e.getMessage());
            }
        }

        return list;
    }

    /**
     * 递归获取指定表的所有子孙表的列表。
     *
     * @param tableName 要查找的根主表名。
     * @return 包含一级子表、二级子表...所有子表的不重复列表（不含根表）。
     * 如果表不存在或没有子表，则返回空列表。
     */
    public List<String> getAllSubTablesRecursive(String tableName) {
        // 使用 Set 记录已访问的表，以自动处理重复和避免由于循环依赖造成的无限递归
        Set<String> visited = new HashSet<>();
        // 用于存储最终结果的列表
        List<String> result = new ArrayList<>();

        // 调用辅助递归方法开始查找
        collectSubTablesRecursively(tableName, visited, result);
        // Names come out in depth-first pre-order. With a → [b, c], b → [d] and c → [b], the call
        // for a returns [b, d, c], because b is already visited when c lists it. The root a is
        // never added, even if a descendant lists it.
        return result;
    }

    /**
     * 递归查找并收集子表的核心辅助方法
     *
     * @param tableName 当前正在处理的表名
     * @param visited   用于存储已访问表名的集合（实现去重和循环检测）
     * @param result    用于存储最终结果的列表
     */
    private void collectSubTablesRecursively(String tableName, Set<String> visited, List<String> result) {
        // 基线条件 1：如果表名无效、已被访问过，则返回，防止循环和重复处理
        if (tableName == null || visited.contains(tableName)) {
            return;
        }
        // 将当前表加入到已访问集合中
        visited.add(tableName);

        // 从数据库获取当前表的元数据
        TableMeta tableMeta = tableMetaMapper.getTableMetaByName(tableName);
        // 基线条件 2：如果表在元数据中不存在或没有定义子表，则递归终止
        if (tableMeta == null || tableMeta.getSubTables() == null) {
            return;
        }

        // 子表列表
        List<String> subTables = null;
        try {
            // 解析子表字符串为 List<String>
            ObjectMapper mapper = new ObjectMapper();
            subTables = mapper.readValue(tableMeta.getSubTables(), new TypeReference<List<String>>() {
            });
        } catch (JsonProcessingException e) {
            // 如果 JSON 解析失败，记录错误并停止对当前分支的递归
            log.error("getSubTables error for table '{}': {}", tableName, e.getMessage());
            // A parse failure stops only this branch, and sibling tables in the caller's loop are
            // still processed.
            return;
        }

        // 确保解析出的子表列表不为空
        if (subTables != null) {
            // 遍历所有直接子表
            for (String subTable : subTables) {
                // 如果这个子表还没有被访问过...
                if (!visited.contains(subTable)) {
                    // ...就将它添加到最终结果中
                    result.add(subTable);
                    // 并且，递归地去获取这个子表的所有子表
                    collectSubTablesRecursively(subTable, visited, result);
                }
            }
        }
    }

    /**
     * 根据表名获取表结构信息
     *
     * @param table
     * @return TableMeta
     */
    public TableMeta getTableMetaByName(String table) {
        return tableMetaMapper.getTableMetaByName(table);
    }

    /**
     * 插入数据
     *
     * @param tableMeta
     * @return int
     */
    public int insert(TableMeta tableMeta) {
        return tableMetaMapper.insert(tableMeta);
    }

    /**
     * 更新数据
     *
     * @param tableMeta
     * @return int
     */
    public int update(TableMeta tableMeta) {
        return tableMetaMapper.update(tableMeta);
    }

    /**
     * 根据ID获取表结构信息
     *
     * @param id
     * @return TableMeta
     */
    public TableMeta getTableMetaById(long id) {
        return tableMetaMapper.getTableMetaById(id);
    }

    /**
     * 清空表
     */
    public void clean() {
        tableMetaMapper.clean();
    }

    /**
     * Passes the three values straight to the mapper. The read methods above parse the stored
     * sub-tables value as a JSON array of table names, so keeping that format keeps them working.
     */
    public void updateMetaStrById(Long id, String metaStr, String subTables) {
        tableMetaMapper.updateMetaStrById(id, metaStr, subTables);
    }
}
