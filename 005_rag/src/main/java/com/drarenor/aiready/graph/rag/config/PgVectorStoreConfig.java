/*
 * Builds three pgvector stores on the same JdbcTemplate: a default one embedded by the Ollama
 * model, and two embedded by the OpenAI embedding model, each in its own table. Separate tables
 * keep vectors from different embedding models apart, and keep SQL examples apart from other
 * documents.
 */
package com.drarenor.aiready.graph.rag.config;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class PgVectorStoreConfig {
    // base
    @Bean("pgVectorStore")
    public PgVectorStore pgVectorStore(
            @Qualifier("graphPgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
            @Qualifier("ollamaEmbeddingModel") EmbeddingModel embeddingModel) {
        // No table name or schema setting is given, so this store uses the builder's default table
        // and does not create it.
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).build();
    }

    /**
     * pqsql vector store
     */
    @Bean("openAiPgVectorStore")
    public PgVectorStore pgOpenAiVectorStore(
            @Qualifier("graphPgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
            OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel)
                .vectorTableName("vector_store_openapi_2")
                .initializeSchema(true)
                .build();
    }

    /**
     * pgql, sql example vector store
     */
    @Bean("sqlExamplePgVectorStore")
    public PgVectorStore sqlExamplePgVectorStore(
            @Qualifier("graphPgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
            OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel)
                .vectorTableName("vector_store_sql_example")
                .initializeSchema(true)
                .build();
    }

}
