/*
 * Lombok data holder for a module, tied to its domain through domainCode.
 */
package com.drarenor.aiready.graph.rag.db.bo;

import com.baomidou.mybatisplus.annotation.TableField;

import java.util.List;

import lombok.Data;

@Data
public class Module {
    private String moduleCode;
    private String moduleName;
    private String domainCode;
    private String entitys;
    private Integer entityCount;
    /**
     * MyBatis-Plus leaves this list out of generated SQL, so it stays null until code sets it.
     */
    @TableField(exist = false)  // 非数据库字段
    List<ModuleEntity> moduleEntitys;
}
