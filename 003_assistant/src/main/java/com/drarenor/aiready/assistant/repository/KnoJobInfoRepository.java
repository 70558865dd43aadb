/*
 * Looks up job info and API metadata by product, version and job code through mappers, and wraps
 * each result in an Optional so callers handle absence without null checks. saveEntityContent
 * upserts UI data entity metadata. It first reads by a natural key, then either updates the
 * existing row or inserts a new one.
 */
package com.drarenor.aiready.assistant.repository;

import com.drarenor.aiready.assistant.graph.entity.KnoApiMetadata;
import com.drarenor.aiready.assistant.graph.entity.KnoJobInfo;
import com.drarenor.aiready.assistant.graph.entity.KnoJobUiDataEntityMetadataPO;
import com.drarenor.aiready.assistant.mapper.KnoApiMetadataMapper;
import com.drarenor.aiready.assistant.mapper.KnoJobInfoMapper;
import com.drarenor.aiready.assistant.mapper.KnoJobUiDataEntityMetadataMapper;

import jakarta.annotation.Resource;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class KnoJobInfoRepository {

    @Resource(name = "pgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private KnoJobInfoMapper knoJobInfoMapper;

    @Autowired
    private KnoJobUiDataEntityMetadataMapper knoJobUiDataEntityMetadataMapper;

    @Autowired
    private KnoApiMetadataMapper knoApiMetadataMapper;

    public Optional<KnoApiMetadata> getApiMetadata(String product,String version,String jobCode,String apiId) {
        KnoApiMetadata result = knoApiMetadataMapper.getApiMetadata(product,version,jobCode,apiId);
        // A non-null mapper result is wrapped; a null result becomes Optional.empty().
        if(result != null){
            return Optional.ofNullable(result);
        }
        return Optional.empty();
    }

    public Optional<KnoJobInfo> getKnoJobInfo(String product,String version,String jobCode) {
        KnoJobInfo result = knoJobInfoMapper.getJobInfoByJobCode(product,version,jobCode);
        if(result != null){
            return Optional.ofNullable(result);
        }

        return Optional.empty();
    }


    /**
     * The natural key is product name, version, job code and UI entity code. When a row exists,
     * its id is copied onto the passed uiEntity, so the caller's object is changed and updateById
     * overwrites that row with every field of uiEntity. Otherwise the object is inserted as a new
     * row.
     */
    public void saveEntityContent( KnoJobUiDataEntityMetadataPO uiEntity){
        //根据uienity code+product查看是否存在
        KnoJobUiDataEntityMetadataPO existEntity = knoJobUiDataEntityMetadataMapper.getJobUiDataEntityMetadataByEntityCode(
                uiEntity.getProductName(),
                uiEntity.getProductVersion(),
                uiEntity.getJobCode(),
                uiEntity.getUiEntityCode()
        );
        if(existEntity != null){
            uiEntity.setId(existEntity.getId());
            knoJobUiDataEntityMetadataMapper.updateById(uiEntity);
        }else {
            knoJobUiDataEntityMetadataMapper.insert(uiEntity);
        }

    }



}
