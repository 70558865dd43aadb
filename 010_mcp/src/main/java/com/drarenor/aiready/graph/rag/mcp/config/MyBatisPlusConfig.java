package com.drarenor.aiready.graph.rag.mcp.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus配置类
 */
@Configuration
@MapperScan("com.drarenor.aiready.graph.rag.mcp.mapper")
public class MyBatisPlusConfig {

}
