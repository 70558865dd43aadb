package com.drarenor.aiready.graph.rag.agent.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * 注册 aiready-db 的 Mapper（SQL 在 mapper/*.xml），使用主数据源 graphpgSqlDataSource
 */
@Configuration
@MapperScan("com.drarenor.aiready.graph.rag.db.mapper")
public class MyBatisPlusConfig {
}
