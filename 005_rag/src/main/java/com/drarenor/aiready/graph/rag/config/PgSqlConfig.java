/*
 * Creates the PostgreSQL connection pool and a JdbcTemplate over it, both under names that other
 * configuration selects by qualifier.
 */
package com.drarenor.aiready.graph.rag.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class PgSqlConfig {

    @Bean(name = "graphPgSqlDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.graphragpgsql")
    public DataSource sclPostgreSqlDataSource() {
        return DataSourceBuilder.create().type(HikariDataSource.class).build();
    }

    @Bean(name = "graphPgSqlJdbcTemplate")
    public JdbcTemplate sclPostgreSqlJdbcTemplate(@Qualifier("graphPgSqlDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
