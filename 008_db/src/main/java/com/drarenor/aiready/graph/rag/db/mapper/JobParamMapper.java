/*
 * Plain MyBatis mapper for JobParam: it does not extend BaseMapper, so only these five methods
 * exist, with no inherited CRUD.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.drarenor.aiready.graph.rag.db.bo.JobParam;

import org.apache.ibatis.annotations.Param;

public interface JobParamMapper {
    JobParam getJobParam(@Param("jobCode") String jobCode);

    void deleteJobParam(@Param("jobCode") String jobCode);

    void deleteAllJobParam();

    void insertJobParam(@Param("jobParam") JobParam jobParam);

    void updateJobParam(@Param("jobParam") JobParam jobParam);
}
