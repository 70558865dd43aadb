/*
 * Implements ConditionService by forwarding the query and job code to JobParamAgent.getCondition
 * and returning its string as is; no check or fallback is added here, so the agent's exceptions
 * reach the caller.
 */
package com.drarenor.aiready.graph.rag.management.service.graph;

import com.drarenor.aiready.graph.rag.agent.workflow.agent.JobParamAgent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConditionServiceImpl implements ConditionService {




    @Autowired
    private JobParamAgent jobParamAgent;


    @Override
    public String getCondition(String query, String jobCode) {

        return jobParamAgent.getCondition(query, jobCode);

    }
}
