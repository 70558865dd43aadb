/*
 * Lombok data holder linking a query text to an SQL string, with a creation time.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import java.util.Date;

import lombok.Data;

@Data
public class History {

    private Long id;
    private String query;
    private String sqlStr;
    private int used;
    private int dataSize;
    private Date createTime;


}
