/*
 * MyBatis-Plus entity with an id and a replication code; Lombok generates its accessors, equals
 * and toString.
 */
package com.drarenor.aiready.access.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row of ai_ready_replication_lib.
 */
@Data
@TableName("ai_ready_replication_lib")
public class AiReadyReplicationLib {
    private Long id;
    private String replicationCode;
}
