/*
 * Lombok @Data gives getters, setters, equals, hashCode and toString for a chat record keyed by
 * chatid and turn.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import java.util.Date;

import lombok.Data;

@Data
public class ChatHistory {

    private long id;
    private String chatid;
    private int turn;
    private String query;
    private String generatedSql;
    private String dbData;
    private Date createdAt;

}
