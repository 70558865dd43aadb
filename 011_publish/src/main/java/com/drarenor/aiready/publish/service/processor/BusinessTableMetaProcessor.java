/*
 * Builds one TableMeta row per table described in the business table JSON array. For each table it
 * derives a readable text description, the child table list and the foreign key table list. Child
 * tables are found by matching other entries' parent_name against this table's name, so each
 * table's text depends on the whole array, not just its own entry. Rows are saved in one batch,
 * and the table name is recorded in the context.
 */
package com.drarenor.aiready.publish.service.processor;

import com.alibaba.fastjson.JSON;
import com.drarenor.aiready.publish.dto.ProcessResult;
import com.drarenor.aiready.publish.dto.PublishContext;
import com.drarenor.aiready.publish.dto.TableFieldMetaDto;
import com.drarenor.aiready.publish.dto.TableMetaDto;
import com.drarenor.aiready.publish.entity.TableMeta;
import com.drarenor.aiready.publish.service.impl.TableMetaService;
import com.drarenor.aiready.publish.utils.PublishUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessTableMetaProcessor extends AbstractFileProcessor {
    @Autowired
    TableMetaService tableMetaService;

    /**
     * Platform line separator placed between description lines, so the stored text uses CRLF on
     * Windows and LF elsewhere.
     */
    public static String lineStr = System.lineSeparator() ;
    @Override
    public String key() {
        return "business_table.json";
    }

    @Override
    public ProcessResult process(File file, PublishContext context,Map<String,Object> params) {
        String content = PublishUtils.content(file);
        List<TableMetaDto> tableDtos = JSON.parseArray(content, TableMetaDto.class);
        if (null == tableDtos) {
            tableDtos = new ArrayList<>();
        }
        List<TableMeta> tableMetas = new ArrayList<>();
        for(TableMetaDto dto : tableDtos ){
            TableMeta meta = new TableMeta();
            super.setUp(meta,context);
            meta.setName(dto.getName());
            meta.setMetastr(metaStr(dto,tableDtos));
            meta.setSubTables(subTablesStr(dto,tableDtos));
            meta.setFkTables(fktablesStr(dto,tableDtos));
            tableMetas.add(meta);
        }
        if(tableMetas.size()>0) {
            tableMetaService.saveBatch(tableMetas);
        }
        context.getTables().add( PublishUtils.tableName(TableMeta.class));
        return null;
    }

    /**
     * Example: a table order [Orders] with child order_item and fields id (primary key) and amount
     * gives the lines 表名:order[Orders], 子表:[order_item] and 主键：id. The 字段描述： block follows, with
     * name, type and description lines for each field and a blank line after each field. The key
     * line must come before the fields but is only known after walking them, so the field text is
     * built in its own builder and appended last.
     */
    public String metaStr(TableMetaDto dto ,List<TableMetaDto> tableDtos){
        List<String> subTables = tableDtos.stream().filter(t->dto.getName().equals(t.getParent_name()))
                .map(TableMetaDto::getName).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        sb.append("表名:").append(dto.getName()).append("[").append(dto.getDisplay_name()).append("]").append(lineStr);
        sb.append("子表:[").append(String.join(",",subTables)).append("]").append(lineStr);
        String primaryKey = null;
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("字段描述：").append(lineStr);
         if(null != dto.getFields()){
             for(TableFieldMetaDto fieldMetaDto:dto.getFields()){
                 fieldSb.append("字段名：").append(fieldMetaDto.getName()).append(lineStr);
                 fieldSb.append(" - 字段类型：").append(fieldMetaDto.getData_type()).append(lineStr);
                 fieldSb.append(" - 字段描述：").append(fieldMetaDto.getDescription()).append(lineStr);
                 fieldSb.append(lineStr);
                 // If several fields are flagged, the last one wins. If none is, primaryKey stays
                 // null and StringBuilder writes 主键：null.
                 if(Boolean.TRUE.equals(fieldMetaDto.getIs_primary_key())){
                     primaryKey = fieldMetaDto.getName();
                 }
             }
         }
         sb.append("主键：").append(primaryKey).append(lineStr);
         sb.append(fieldSb);
       return sb.toString();
    }

    public String subTablesStr(TableMetaDto dto ,List<TableMetaDto> tableDtos){
        List<String> subTables = tableDtos.stream().filter(t->dto.getName().equals(t.getParent_name()))
                .map(TableMetaDto::getName).collect(Collectors.toList());
        return String.join(",",subTables);
    }

    /**
     * Lists relation tables in field order and keeps repeats: two fields pointing at customer give
     * customer,customer.
     */
    public String fktablesStr(TableMetaDto dto ,List<TableMetaDto> tableDtos){
        List<String> fktables = new ArrayList<>();
        if(null != dto.getFields()){
            for(TableFieldMetaDto fieldMetaDto:dto.getFields()){
                if(null != fieldMetaDto.getRelation_table_name()){
                    fktables.add(fieldMetaDto.getRelation_table_name());
                }
            }
        }
        return String.join(",",fktables);
    }
}
