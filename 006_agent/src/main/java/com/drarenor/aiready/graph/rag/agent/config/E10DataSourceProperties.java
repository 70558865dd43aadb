/*
 * Binds the spring.datasource.e10 properties, JDBC URL, user name, password and driver class, into
 * this bean through Lombok setters.
 */
package com.drarenor.aiready.graph.rag.agent.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * E10业务库连接配置
 */
@Data
@ConfigurationProperties(prefix = "spring.datasource.e10")
public class E10DataSourceProperties {
    private String jdbcUrl;
    private String username;
    private String password;
    private String driverClassName;
}
