package com.drarenor.aiready.graph.rag.mcp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 自定义动态BaseMapper
 * @param <T> 实体类型
 */
public interface DynamicBaseMapper<T> extends BaseMapper<T> {
    
    /**
     * 执行动态SQL查询
     * @param sql 动态SQL语句
     * @return 查询结果
     */
    @Select("${sql}")
    List<Map<String, Object>> executeDynamicQuery(@Param("sql") String sql);
    
    /**
     * 执行动态SQL更新操作
     * @param sql 动态SQL语句
     * @return 影响的行数
     */
    @Update("${sql}")
    int executeDynamicUpdate(@Param("sql") String sql);
    
    /**
     * 执行动态SQL查询，返回实体对象
     * @param sql 动态SQL语句
     * @return 实体列表
     */
    @Select("${sql}")
    List<T> executeDynamicQueryForEntity(@Param("sql") String sql);
}
