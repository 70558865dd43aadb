/*
 * Writes a table-and-field schema into Neo4j as Table and Field nodes linked by HAS_COLUMN,
 * HAS_SUB_TABLE and HAS_FK relationships, and can wipe it again. Each write goes through exeNeo4j,
 * which opens a fresh session on the database named neo4j and runs one parameterized Cypher
 * statement. Relationship writes MATCH nodes by id, so a Table must be saved before its Fields and
 * both ends of a sub-table or foreign-key link must exist first; when a MATCH finds nothing, the
 * statement simply creates nothing.
 */
package com.drarenor.aiready.graph.rag.management.neo4j;

import com.drarenor.aiready.graph.rag.management.baseDb.entity.TableEntity;
import com.drarenor.aiready.graph.rag.management.baseDb.entity.TableFieldEntity;

import java.util.Map;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * E10图数据库构建
 */
@Service
public class E10Neo4jService 
{
    @Autowired
    private Driver driver;

    /**
     * 表实体保存
     * @param tableEntity
     */
    public void saveTableEntity(TableEntity tableEntity)
    {
        // CREATE rather than MERGE, so saving the same table twice gives two nodes with the same
        // id.
        String cypher = "CREATE (t:Table {id:$id, businessId:$businessId, productVersionId:$productVersionId, name: $name, displayName: $displayName})";
        
        Map<String, Object> params = Map.of(
            "id",tableEntity.getId(),
            "businessId",tableEntity.getBusinessObjectId(),
            "productVersionId",tableEntity.getProductVersionId(),
            "name", tableEntity.getName(),
            "displayName", tableEntity.getDisplayName()
        );

        exeNeo4j(cypher, params);
    }

    /**
     * 字段实体保存
     * @param fieldEntity
     */
    public void saveTableFieldEntity(TableFieldEntity fieldEntity)
    {
        // The leading MATCH gates the creation: if no Table has tableId, the MATCH yields no rows
        // and no Field node is created.
        String cypher = "MATCH (t:Table {id:$tableId}) CREATE (f:Field {id:$id, productVersionId:$productVersionId, name: $name, displayName: $displayName, dataType: $dataType, length: $length, primaryKey: $primaryKey, required: $required, unique: $unique})";
        
        Map<String, Object> params = Map.of(
            "id",fieldEntity.getId(),
            "productVersionId",fieldEntity.getProductVersionId(),
            "tableId",fieldEntity.getTableId(),
            "name", fieldEntity.getName(),
            "displayName", fieldEntity.getDisplayName(),
            "dataType", fieldEntity.getDataType(),
            "length", fieldEntity.getLength(),
            "primaryKey", fieldEntity.isPrimaryKey(),
            "required", fieldEntity.isRequired(),
            "unique", fieldEntity.isUnique()
        );

        exeNeo4j(cypher, params);

        //与表的所属关系
        String relCypher = "MATCH (t:Table {id: $tableId}), (f:Field {id: $fieldId}) CREATE (t)-[:HAS_COLUMN]->(f)";

        // Runs as a separate statement in its own session, so a Field node can remain without its
        // HAS_COLUMN link if this call fails.
        exeNeo4j(relCypher, Map.of("tableId",fieldEntity.getTableId(),"fieldId",fieldEntity.getId()));
    }

    /**
     * 保存主子表关系
     * @param subTable
     */
    public void saveSubTableRelation(TableEntity subTable)
    {

        String cypher = "MATCH (t:Table {id: $tableId}),(subTable:Table{id: $subTableId}) CREATE (t)-[:HAS_SUB_TABLE]->(subTable)";

        // The parent is found through the sub-table's getParentId, so each call links one
        // sub-table to its parent.
        exeNeo4j(cypher, Map.of("tableId",subTable.getParentId(),"subTableId",subTable.getId()));
    }

    /**
     * 保存字段关联外键
     * @param fieldEntity
     */
    public void saveFkRelation(TableFieldEntity fieldEntity)
    {
        //字段与外键字段的关系
        String relCypher = "MATCH (f:Field {id: $fieldId}),(fk:Field {id: $fkFieldId}) CREATE (f)-[:HAS_FK]->(fk)";

        // Links a field to the field given by getRelationFieldId; both Field nodes must already be
        // saved.
        exeNeo4j(relCypher, Map.of("fieldId",fieldEntity.getId(),"fkFieldId",fieldEntity.getRelationFieldId()));
    }

    /**
     * 清空表与字段的关联
     */
    public void cleanAllFields() {
        // 清空字段关联
        String cleanHasColumn = "MATCH (t:Table)-[r:HAS_COLUMN]->(f:Field) DELETE r";
        // Deletes HAS_COLUMN links only; Field nodes and their HAS_FK links stay in the graph.
        exeNeo4j(cleanHasColumn, null);

        // 字段实体删除语句（未执行）
        String cleanField = "MATCH (f:Field) DELETE f";
    }



    /**
     * 清空所有关系
     */
    public void cleanAllRelations() {

        String cleanRelation = "MATCH ()-[r]-() DELETE r";

        // The undirected pattern matches every relationship, while all nodes stay in place.
        exeNeo4j(cleanRelation, null);

        System.out.println("清空所有关系");
    }



    /**
     * 清空所有实体
     */
    public void cleanAllEntitys() {

        String cypher = "MATCH (n) DETACH DELETE n";

        // DETACH DELETE removes each node together with its relationships, so cleanAllRelations
        // need not run first.
        exeNeo4j(cypher, null);

        System.out.println("清空所有节点");
    }


    private void exeNeo4j(String cypher, Map<String, Object> params)
    {
        // A new session for each statement means no transaction spans several calls;
        // try-with-resources closes the session even when run throws.
        try (Session session = driver.session(SessionConfig.forDatabase("neo4j"))) {
            session.run(cypher, params);
        }
    }
}
