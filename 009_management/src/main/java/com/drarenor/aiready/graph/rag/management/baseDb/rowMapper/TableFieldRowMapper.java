/*
 * Converts one scl_table_field result row into a TableFieldEntity by reading each snake_case
 * column into the matching property.
 */
package com.drarenor.aiready.graph.rag.management.baseDb.rowMapper;

import com.drarenor.aiready.graph.rag.management.baseDb.entity.TableFieldEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TableFieldRowMapper implements RowMapper<TableFieldEntity> {
    @Override
    public TableFieldEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        TableFieldEntity entity = new TableFieldEntity();

        entity.setId(rs.getLong("id"));
        entity.setProductVersionId(rs.getLong("product_version_id"));
        entity.setTableId(rs.getLong("table_id"));
        entity.setName(rs.getString("name"));
        entity.setDisplayName(rs.getString("display_name"));
        entity.setDataType(rs.getString("data_type"));
        entity.setLength(rs.getInt("length"));
        // JDBC getLong returns 0 for SQL NULL, so a field with no relation gets relationFieldId 0
        // rather than a null.
        entity.setRelationFieldId(rs.getLong("relation_field_id"));
        // Lombok drops the "is" prefix for boolean fields named isX, so isPrimaryKey, isRequired
        // and isUnique are set through setPrimaryKey, setRequired and setUnique.
        entity.setPrimaryKey(rs.getBoolean("is_primary_key"));
        entity.setRequired(rs.getBoolean("is_required"));
        entity.setUnique(rs.getBoolean("is_unique"));

        return entity;
    }
}
