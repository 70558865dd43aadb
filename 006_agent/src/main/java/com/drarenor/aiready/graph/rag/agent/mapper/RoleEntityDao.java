/*
 * Reads and updates rows of t_role_entity through a JdbcTemplate, turning each row into a
 * RoleEntityRecord by column name. Lookups go by role code or by id, or fetch the whole table; the
 * one write changes only a row's field codes and names.
 */
package com.drarenor.aiready.graph.rag.agent.mapper;

import com.drarenor.aiready.graph.rag.agent.entity.RoleEntityRecord;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RoleEntityDao {
    @Autowired
    @Qualifier("graphpgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    
    public List<RoleEntityRecord> findRoleEntityByRoleCode(String roleCode) {

        String sql = "select * from t_role_entity where role_code = ?";

        // The role code is bound to the placeholder as a parameter; no match gives an empty list,
        // and each selected row must expose all eight mapped columns or mapping fails.
        List<RoleEntityRecord> roleEntityRecords = jdbcTemplate.query(sql, (rs, rowNum) -> new RoleEntityRecord(rs.getLong("id"), rs.getString("role_code"), rs.getString("role_name"), rs.getString("entity_code"), rs.getString("entity_name"),rs.getString("field_codes"),rs.getString("field_names"),rs.getString("term")), roleCode);

        return roleEntityRecords;
    }

    public List<RoleEntityRecord> findAllRoleEntity() {

        String sql = "select * from t_role_entity";

        List<RoleEntityRecord> roleEntityRecords = jdbcTemplate.query(sql, (rs, rowNum) -> new RoleEntityRecord(rs.getLong("id"), rs.getString("role_code"), rs.getString("role_name"), rs.getString("entity_code"), rs.getString("entity_name"),rs.getString("field_codes"),rs.getString("field_names"),rs.getString("term"))
        );

        return roleEntityRecords;
    }

    public RoleEntityRecord getRoleEntityById(Long id) {

        String sql = "select * from t_role_entity where id = ?";

        // queryForObject needs exactly one row: none throws EmptyResultDataAccessException and
        // more than one throws IncorrectResultSizeDataAccessException.
        RoleEntityRecord roleEntityRecord = jdbcTemplate.queryForObject(sql, (rs, rowNum) -> new RoleEntityRecord(rs.getLong("id"), rs.getString("role_code"), rs.getString("role_name"), rs.getString("entity_code"), rs.getString("entity_name"),rs.getString("field_codes"),rs.getString("field_names"),rs.getString("term")), id);

        return roleEntityRecord;
    }

    public void updateRoleEntityFields(Long id,String field_codes,String field_names) {

        String sql = "update t_role_entity set field_codes = ?, field_names = ? where id = ?";

        // The affected row count is discarded, so an id with no matching row changes nothing and
        // raises no error.
        jdbcTemplate.update(sql,new Object[] { field_codes,field_names, id });
    }
}
