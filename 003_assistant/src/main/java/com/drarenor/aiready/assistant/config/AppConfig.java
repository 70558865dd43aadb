/*
 * Builds the assistant's storage and AI client beans. A primary PostgreSQL pool feeds a
 * JdbcTemplate, a MyBatis-Plus session factory and template, a JDBC chat memory and a pgvector
 * store, while a second pool gets only its own JdbcTemplate. Mapper interfaces run through
 * runSqlSessionTemplate. Chat memory exists both in memory and in the database, and vectors both
 * in memory and in PostgreSQL, so beans of one type are told apart by name with @Qualifier.
 */
package com.drarenor.aiready.assistant.config;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.drarenor.aiready.assistant.service.llm.aimodelconfig.AssistantAgentProperties;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.ibatis.logging.stdout.StdOutImpl;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.chat.memory.repository.jdbc.JdbcChatMemoryRepository;
import org.springframework.ai.chat.memory.repository.jdbc.JdbcChatMemoryRepositoryDialect;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.vectorstore.SimpleVectorStore;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * app config
 */
@Configuration
@EnableConfigurationProperties(AssistantAgentProperties.class)
@MapperScan(value = "com.drarenor.aiready.assistant.mapper",
        sqlSessionTemplateRef = "runSqlSessionTemplate")
public class AppConfig {

    @Bean("assistantRestTemplate")
    public RestTemplate assistantRestTemplate() {
        return new RestTemplate();
    }

    @Bean(name = "pgSqlDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.postgresql")
    @Primary
    public DataSource postgreSqlDataSource() {
        return DataSourceBuilder.create().type(HikariDataSource.class).build();
    }

    @Bean(name = "pgSqlJdbcTemplate")
    @Primary
    public JdbcTemplate postgreSqlJdbcTemplate(
            @Qualifier("pgSqlDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Primary
    @Bean(name = "runSqlSessionFactory")
    public SqlSessionFactory runSqlSessionFactory(
            @Qualifier("pgSqlDataSource") DataSource dataSource) throws Exception {
        MybatisSqlSessionFactoryBean bean = new MybatisSqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        bean.setMapperLocations(
                new PathMatchingResourcePatternResolver().getResources("classpath*:mappers/run/*.xml"));
        MybatisConfiguration mybatisConfiguration = new MybatisConfiguration();
        // Maps snake_case columns such as created_at onto camelCase properties such as createdAt.
        mybatisConfiguration.setMapUnderscoreToCamelCase(true);
        // Setters, or map puts, are still called for null column values, so map results keep keys
        // whose value is null.
        mybatisConfiguration.setCallSettersOnNulls(true);
        // Every SQL statement and its results are printed to standard output, not through the
        // logging framework.
        mybatisConfiguration.setLogImpl(StdOutImpl.class);
        bean.setConfiguration(mybatisConfiguration);
        return bean.getObject();
    }

    @Primary
    @Bean(name = "runSqlSessionTemplate")
    public SqlSessionTemplate runSqlSessionTemplate(
            @Qualifier("runSqlSessionFactory") SqlSessionFactory sqlSessionFactory) throws Exception {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    /**
     * No repository is set; the window keeps the latest 40 messages of each conversation and drops
     * the oldest beyond that.
     */
    @Bean("chatMemoryPoc")
    public ChatMemory chatMemoryPoc() {
        return MessageWindowChatMemory.builder().maxMessages(40).build();
    }

    /**
     * jdbc chat memory repository
     * 
     * @return JdbcChatMemoryRepository
     */
    @Bean("assistantJdbcChatMemoryRepository")
    JdbcChatMemoryRepository jdbcChatMemoryRepository(
            @Qualifier("pgSqlJdbcTemplate") JdbcTemplate pgSqlJdbcTemplate,
            @Qualifier("pgSqlDataSource") DataSource dataSource) {
        // The SQL dialect is picked from the data source's database metadata, so the chat memory
        // queries match PostgreSQL here.
        JdbcChatMemoryRepositoryDialect dialect =
                JdbcChatMemoryRepositoryDialect.from(dataSource);

        return JdbcChatMemoryRepository.builder().jdbcTemplate(pgSqlJdbcTemplate).dialect(dialect)
                .build();
    }

    /**
     * message window chat memory with jdbc
     * 
     * @return MessageWindowChatMemory
     */
    @Bean(name = "messageWindowChatMemoryWithJdbc")
    public MessageWindowChatMemory messageWindowChatMemoryWithJdbc(
            @Qualifier("assistantJdbcChatMemoryRepository") JdbcChatMemoryRepository jdbcChatMemoryRepository,
            @Qualifier("pgSqlDataSource") DataSource dataSource) {
        // The JDBC-backed window keeps only the latest 20 messages of a conversation, half the
        // in-memory window above.
        int maxMessages = 20;
        return MessageWindowChatMemory.builder().chatMemoryRepository(jdbcChatMemoryRepository)
                .maxMessages(maxMessages).build();
    }

    /**
     * scl postgre sql data source
     * 
     * @return DataSource
     */
    @Bean(name = "sclPostgreSqlDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.postgre")
    public DataSource sclPostgreSqlDataSource() {
        // Bound from spring.datasource.postgre, not spring.datasource.postgresql; not being
        // primary, it reaches only beans that ask for it by qualifier, such as the template below.
        return DataSourceBuilder.create().type(HikariDataSource.class).build();
    }

    /**
     * scl postgre sql jdbc template
     * 
     * @return JdbcTemplate
     */
    @Bean(name = "sclPostgreSqlJdbcTemplate")
    public JdbcTemplate sclPostgreSqlJdbcTemplate(
            @Qualifier("sclPostgreSqlDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * vector store memory
     * 
     * @return VectorStore
     */
    @Bean("vectorStoreMemory")
    public VectorStore vectorStoreMemory(
            @Qualifier("openAiEmbeddingModel") EmbeddingModel embeddingModel) {
        // Vectors live in process memory and are lost on restart; each added document is embedded
        // with the openAiEmbeddingModel bean.
        return SimpleVectorStore.builder(embeddingModel).build();
    }

    /**
     * openai pg vector store
     * 
     * @return PgVectorStore
     */
    @Bean("assistantOpenAiPgVectorStore")
    public PgVectorStore assistantOpenAiPgVectorStore(
            @Qualifier("pgSqlJdbcTemplate") JdbcTemplate jdbcTemplate,
            OpenAiEmbeddingModel embeddingModel) {
        // The vector column holds 1024 dimensions, which must match the length of the embeddings
        // the model returns or inserts fail; initializeSchema creates vector_store_generate at
        // startup when it is missing.
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).dimensions(1024)
                .vectorTableName("vector_store_generate").initializeSchema(true).build();
    }

    @Bean("assistantOpenAiChatClient")
    public ChatClient assistantOpenAiChatClient(@Qualifier("openAiChatModel") ChatModel chatModel) {
        // TopP 0.7 becomes the default for every prompt sent through this client unless a call
        // sets its own options.
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder().withTopP(0.7).build()).build();
    }

}
