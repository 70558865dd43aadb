/*
 * Reads job metadata through sclJdbcTemplate and returns raw column maps for one product name,
 * version and job code. getJobsToVector returns the matching scl_job rows, with each job's
 * functions joined into a single text column. getBusinessJobUiEntity flattens the job's UI
 * entities and their properties into rows, with each property's dictionary items joined into text.
 */
package com.drarenor.aiready.assistant.repository;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SclRepository {

    @Resource(name = "pgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Resource(name = "sclPostgreSqlJdbcTemplate")
    private JdbcTemplate sclJdbcTemplate;


    public List<Map<String,Object>> getJobsToVector(String product,String version,String jobCode){
        // The correlated subquery joins each function into one labelled name-and-code string,
        // separated by full-width punctuation, in function_code. It is NULL when the job has no
        // functions. The where clause filters on the product and version tables, so rows without
        // them are dropped despite the left joins.
        String sql = "select scl_job.*," +
                "      (select string_agg(concat('功能名称：', name ,'（功能编号：',code ),'）； ') as  function_code from scl_job_function where job_id = scl_job.id) as function_code"+
                "     from scl_job"+
                "     left join scl_product_version on scl_job.product_version_id = scl_product_version.id"+
                "     left join scl_product on scl_product_version.product_id = scl_product.id"+
                "     where scl_product.name = ?"+
                "       and scl_product_version.version = ?"+
                "     and scl_job.code = ?;";
        try {
            // When nothing matches, the caller gets an empty list, and the one from the catch
            // cannot be modified.
            return sclJdbcTemplate.queryForList(sql,product,version,jobCode);
        }catch (EmptyResultDataAccessException e){
            return List.of();
        }
    }

    public List<Map<String,Object>> getBusinessJobUiEntity(String product,String version,String jobCode){
        // Each row is one property of one UI entity. Because the property join is a left join, an
        // entity with no properties still appears once, with NULL in the property columns. The
        // dict subquery joins code:name pairs for the property's dictionary, and gives NULL when
        // there is none.
        String sql = """
SELECT scl_job.code as jobCode,
    uient.name as uiEntityCode,
    uient.entity_type as uiEntityType,
    uient.display_name as uiEntityDisplayName,
    uient.description as uiEntityDescription,
    obj.code as businessObjectCode,
    uiprop.name as uiPropertyName,
    uiprop.display_name as uiPropertyDisplayName,
    uiprop.description as uiPropertyDescription,
    uiprop.data_type as uiPropertyDataType,
    uiprop.length as uiPropertyLength,
    uiprop.digit as uiPropertyDigit,
    uiprop.property_type as uiPropertyType,
    uiprop.relation_entity_name as uiPropertyRelationEntityName,
    uiprop.is_required as uiPropertyRequired,
    (
        SELECT  string_agg(concat(code ,':',name ),' ；') as dict
        FROM scl_dict_item
        WHERE dict_id =uiprop.dict_id
    ),
    prod.name as productName,
    vers.version as productVersion
FROM scl_product as prod
LEFT JOIN scl_product_version as vers ON vers.product_id = prod.id
LEFT JOIN scl_business_object as obj ON obj.product_version_id = vers.id
LEFT JOIN scl_job ON scl_job.business_object_id = obj.id
LEFT JOIN scl_ui_entity as uient ON uient.job_id = scl_job.id
LEFT JOIN scl_ui_entity_property as uiprop ON uiprop.entity_id = uient.id
WHERE prod.name = ?
    and vers.version =  ?
    and scl_job.code =  ?
""";
        try {
            return sclJdbcTemplate.queryForList(sql,product,version,jobCode);
        }catch (EmptyResultDataAccessException e){
            return List.of();
        }

    }



}
