/*
 * Graph node that turns the user's question into SQL with a coder model and streams the answer. It
 * reads the input, any follow-up question, a matched example SQL and that example's tables from
 * the state, then fetches metadata once per distinct table. These and the current time fill a
 * prompt template. The model's streamed response is wrapped into a generator stored under the
 * node's output key.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.service.TableMetaService;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;
import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import static com.drarenor.aiready.graph.rag.agent.contant.Constant.GENERATE_SQL_NODE_OUTPUT;

@Service
public class GenerateSqlNode implements BaseNodeAction {

    Logger logger = LoggerFactory.getLogger(GenerateSqlNode.class);

    @Autowired
    @Qualifier("graphcoderChatClient")
    ChatClient coderChatClient;

    @Autowired
    private LlmService llmService;

    @Value("classpath:prompts/nodes/generate_sql.txt")
    private Resource promptSource;

    @Autowired
    private TableMetaService tableMetaService;

    @Override
    public Map<String, Object> doApply(OverAllState state) throws Exception {

        logger.info("GenerateSqlNode: 生成sql");

        String input = state.value("input", String.class).orElse("");
        String followUpQuestion = state.value("followUpQuestion", String.class).orElse("");
        String queryCaseSql = state.value("queryCaseSql", String.class).orElse("");
        String caseTables = state.value("caseTables", String.class).orElse("");

        StringBuffer tableMetas = new StringBuffer();

        // The table list is split on commas and deduplicated in first-seen order, so "a,b,a"
        // fetches metadata for a, then b, once each. Names are not trimmed, and an empty list
        // still yields one lookup for an empty name.
        String[] caseTableArr = caseTables.split(",");
        Set<String> uniqueCaseTableSet = new LinkedHashSet<>(Arrays.asList(caseTableArr));

        for (String t : uniqueCaseTableSet) {
            String meta = tableMetaService.getTableMeta(t);
            tableMetas.append(meta).append("\n");
        }

        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Map.of throws on null values; every value here is non-null because each state read falls
        // back to an empty string.
        Map<String, Object> params = Map.of("currentTime", currentTime, "input", input, "followUpQuestion", followUpQuestion, "queryCaseSql", queryCaseSql, "tableMetas", tableMetas.toString());

        Prompt prompt = PromptUtil.createPrompt(promptSource, params);
        // The call goes through LlmService with the client name given as a string and returns a
        // stream of partial responses rather than one blocking answer.
        Flux<ChatResponse> chatResponseFlux = llmService.callUser(prompt.getContents(), "coderChatClient");

        // Two fixed message groups go to the generator. The first holds a progress notice and the
        // JSON start sign; the second holds the JSON end sign and a completion notice. A mapper
        // stores the final text under "sql", the same key as Constant.SQL.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGenerator(
                this.getClass(),
                state,
                chatResponseFlux,
                Flux.just(
                        ChatResponseUtil.createResponse("正在进行SQL生成..."),
                        ChatResponseUtil.createPureResponse(TextType.JSON.getStartSign())
                ),
                Flux.just(
                        ChatResponseUtil.createPureResponse(TextType.JSON.getEndSign()),
                        ChatResponseUtil.createResponse("\nSQL生成完成！")
                ),
                result -> Map.of("sql", result)
        );
        return Map.of(GENERATE_SQL_NODE_OUTPUT, generator);
    }
}
