/*
 * MyBatis-Plus entity with an id and a replication code; Lombok generates its accessors.
 */
package com.drarenor.aiready.access.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row of ai_ready_replication.
 */
@Data
@TableName("ai_ready_replication")
public class AiReadyReplication {
    private Long id;
    private String replicationCode;
}
