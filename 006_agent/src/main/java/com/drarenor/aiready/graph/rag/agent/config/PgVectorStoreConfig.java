/*
 * Wires the data layer: a primary Hikari pool for PostgreSQL bound from
 * spring.datasource.graphragpgsql, a JdbcTemplate on it that backs three PgVectorStore beans
 * sharing one OpenAI embedding model, and a separate Hikari pool plus JdbcTemplate for SQL Server
 * built from E10DataSourceProperties.
 */
package com.drarenor.aiready.graph.rag.agent.config;

import com.drarenor.aiready.graph.rag.agent.properties.AgentProperties;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@EnableConfigurationProperties({AgentProperties.class, E10DataSourceProperties.class})
public class PgVectorStoreConfig {

    // Uses the builder's default table name and schema settings.
    @Bean("graphpgVectorStore")
    public PgVectorStore pgVectorStore(@Qualifier("graphpgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
                                       OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).build();
    }

    // initializeSchema(true) lets the store create its table in PostgreSQL at startup if it is
    // absent.
    @Bean("graphopenAiPgVectorStore")
    public PgVectorStore pgOpenAiVectorStore(@Qualifier("graphpgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
                                             OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).vectorTableName("vector_store_openapi_2").initializeSchema(true).build();
    }

    // A separate table keeps SQL examples apart from other documents while sharing the embedding
    // model and connection.
    @Bean("graphsqlExamplePgVectorStore")
    public PgVectorStore sqlExamplePgVectorStore(@Qualifier("graphpgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
                                                 OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).vectorTableName("vector_store_sql_example").initializeSchema(true).build();
    }

    // Marked @Primary, so injection points asking for a plain DataSource get this pool; its
    // connection settings are bound from the prefix onto the Hikari instance.
    @Bean(name = "graphpgSqlDataSource")
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource.graphragpgsql")
    public DataSource postgreSqlDataSource() {
        return DataSourceBuilder.create().type(HikariDataSource.class).build();
    }

    @Bean(name = "graphpgSqlJdbcTemplate")
    public JdbcTemplate postgreSqlJdbcTemplate(@Qualifier("graphpgSqlDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    // Built by hand from the properties object instead of by prefix binding; only driver, URL,
    // user and password are set, so other pool settings keep Hikari defaults.
    @Bean(name = "graphE10SqlServerDataSource")
    public DataSource e10SqlServerDataSource(E10DataSourceProperties e10DataSourceProperties) {
        return DataSourceBuilder.create().type(HikariDataSource.class).driverClassName(e10DataSourceProperties.getDriverClassName())
                .password(e10DataSourceProperties.getPassword()).url(e10DataSourceProperties.getJdbcUrl())
                .username(e10DataSourceProperties.getUsername()).build();
    }

    // Qualified by name because two DataSource beans exist, and unqualified injection would
    // receive the primary PostgreSQL pool.
    @Bean(name = "graphE10SqlServerJdbcTemplate")
    public JdbcTemplate e10SqlServerJdbcTemplate(@Qualifier("graphE10SqlServerDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

}
