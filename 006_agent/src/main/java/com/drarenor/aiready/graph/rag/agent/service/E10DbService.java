/*
 * Runs SQL text against the E10 data source inside read-only transactions and exposes that
 * source's JDBC URL. A TransactionTemplate is built once, when the data source is injected, and
 * both query methods rely on it. queryEx differs from query only in turning any failure into a
 * checked SQLException.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.config.E10DataSourceProperties;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * E10 数据库操作服务类，本服务类提供了以下几个方法：
 * - getDBInfo()：獲取資料庫的連線地址
 * - query()：执行查询 SQL 并返回结果 List
 * - queryEx()：执行SQL 并返回结果 list, 并捕获异常信息返回到上一级
 * 两者都在 E10 数据源的只读事务（只读连接）中执行 SQL，支持只读事务的数据库（如 PostgreSQL）拒绝其中的增删改及 DDL
 */
@Service
public class E10DbService {


    @Autowired
    @Qualifier("graphE10SqlServerJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private E10DataSourceProperties e10DataSourceProperties;

    private TransactionTemplate readOnlyTransaction;

    @Autowired
    void setE10DataSource(@Qualifier("graphE10SqlServerDataSource") DataSource dataSource) {
        // The transaction manager is bound to the injected data source, so each execute call opens
        // a transaction on a connection from it and then commits or rolls back.
        readOnlyTransaction = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // Read-only is a hint: the connection is marked read-only, and the database decides
        // whether writes are refused.
        readOnlyTransaction.setReadOnly(true);
    }

    /**
     * 獲取資料庫的連線地址
     * @return JDBC 連線地址
     */
    public String getDBInfo() {
        return e10DataSourceProperties.getJdbcUrl();
    }

    /**
     * 执行查询 SQL 并返回结果 List
     * @param sql 要执行的 SQL 语句
     * @return List<Map<String, Object>> 返回查询结果
     */
    public List<Map<String, Object>> query(String sql) {
        // Each row becomes a map from column label to value, and failures propagate as Spring's
        // unchecked exceptions.
        return readOnlyTransaction.execute(status -> jdbcTemplate.queryForList(sql));
    }

    /**
     * 执行SQL 并返回结果 list, 并捕获异常信息返回到上一级
     */
    public List<Map<String, Object>> queryEx(String sql) throws SQLException {
        List<Map<String, Object>> result;
        try {
            result = readOnlyTransaction.execute(status -> jdbcTemplate.queryForList(sql));
        } catch (Exception ex) {
            // Only the original message is carried into the new exception.
            throw new SQLException("SQL Server 查询异常:" + ex.getMessage());
        }
        return result;
    }


}
