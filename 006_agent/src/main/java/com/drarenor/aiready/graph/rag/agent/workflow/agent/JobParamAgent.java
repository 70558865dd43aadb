/*
 * Builds a job-parameter prompt from the stored parameters of the given job code, the current time
 * and the user's query, then returns the chat model's reply as a plain string. Queries shorter
 * than 100 characters go to the general chat client and longer ones go to the coder client.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.agent;

import com.drarenor.aiready.graph.rag.agent.prompt.PromptHelper;
import com.drarenor.aiready.graph.rag.common.util.TimeUtil;
import com.drarenor.aiready.graph.rag.db.bo.JobParam;
import com.drarenor.aiready.graph.rag.db.mapper.JobParamMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class JobParamAgent {
    @Autowired
    private JobParamMapper jobParamMapper;

    @Autowired
    @Qualifier("graphopenAiChatClient")
    private ChatClient chatClient;

    @Autowired
    @Qualifier("graphcoderChatClient")
    private ChatClient coderChatClient;

    public String getCondition(String query, String jobCode) {
        ChatClient client;
        // 短查询用通用模型，长查询用 coder 模型
        if (query.length() < 100) {
            client = chatClient;
        } else {
            client = coderChatClient;
        }
        JobParam jobParam = jobParamMapper.getJobParam(jobCode);
        String currentTime = TimeUtil.getCurrentTimeString();
        String prompt = PromptHelper.buildJobParamPrompt(currentTime, query, jobParam.getParams());

        return client.prompt(prompt).call().content();
    }
}
