package com.drarenor.aiready.graph.rag.db.bo;

import lombok.Data;

@Data
public class TableMeta {
    /**
     * Primitive long, so an unset id reads as 0, never null.
     */
    private long id; // 主鍵
    private String name; // 表名
    private String tag; // 附加資訊
    private String subTables; // 子表
    private String fkTables; // 外鍵表格
    private String metastr; // 詳細資訊
    private String metajson; // json格式中繼資料
}
