/*
 * Graph node that writes SQL from the user's input, a follow-up question, an example SQL and the
 * metadata of the tables listed in the state key caseTables. Each distinct table's metadata is
 * loaded once and placed in the prompt. The coder model's output is streamed to the user between
 * SQL start and end signs. Every text chunk is also appended to a collector, and the completion
 * mapper returns the collected text as sql.
 */
package com.drarenor.aiready.graph.rag.agent.workflow.node;

import com.alibaba.cloud.ai.graph.GraphResponse;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.streaming.StreamingOutput;
import com.drarenor.aiready.graph.rag.agent.annotation.Node;
import com.drarenor.aiready.graph.rag.agent.enums.TextType;
import com.drarenor.aiready.graph.rag.agent.prompt.PromptHelper;
import com.drarenor.aiready.graph.rag.agent.service.TableMetaService;
import com.drarenor.aiready.graph.rag.agent.service.llm.LlmService;
import com.drarenor.aiready.graph.rag.agent.util.ChatResponseUtil;
import com.drarenor.aiready.graph.rag.agent.util.FluxUtil;
import com.drarenor.aiready.graph.rag.agent.util.StateUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

@Node(desc = "生成SQL", name = "StreamGenerateSqlNode")
@Service
public class StreamGenerateSqlNode implements NodeAction {

    Logger logger = LoggerFactory.getLogger(StreamGenerateSqlNode.class);


    @Autowired
    private LlmService llmService;

    @Autowired
    private TableMetaService tableMetaService;


    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        String input = StateUtils.getDefaultNullStringValue(state, "input");
        String followUpQuestion = StateUtils.getDefaultNullStringValue(state, "followUpQuestion");
        String queryCaseSql = StateUtils.getDefaultNullStringValue(state, "queryCaseSql");
        String caseTables = StateUtils.getDefaultNullStringValue(state, "caseTables");
        // 1.前置提示消息
        Flux<ChatResponse> preFlux = Flux.just(
                ChatResponseUtil.createResponse("正在进行SQL生成..."),
                ChatResponseUtil.createPureResponse(TextType.SQL.getStartSign())
        );
        // 2.获取表元数据
        StringBuffer tableMetas = new StringBuffer();
        // caseTables is comma-joined and may repeat names; for "a,b,a" the set keeps a then b, so
        // a's metadata is added once, in first-seen order. split drops trailing empty strings, so
        // a list that ends in a comma adds no blank name.
        String[] caseTableArr = caseTables.split(",");
        // 去除数组中的重复元素，保持原有顺序
        Set<String> uniqueCaseTableSet = new LinkedHashSet<>(Arrays.asList(caseTableArr));

        for (String t : uniqueCaseTableSet) {
            String meta = tableMetaService.getTableMeta(t);
            // Each table's metadata ends with a newline, so the blocks stack one after another in
            // the prompt.
            tableMetas.append(meta).append("\n");
        }
        // 3.llm调用
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String prompt = PromptHelper.buildGenerateSqlPrompt(currentTime, input, followUpQuestion,
                queryCaseSql, tableMetas.toString());
        Flux<String> chatResponseFlux = llmService.toStringFlux(llmService.callUser(prompt, "coderChatClient"));

        // The collector fills only while displayFlux is consumed, so its text is complete only
        // after the model stream ends. It is created per call, so separate runs never share it.
        StringBuilder sqlCollector = new StringBuilder();
        Flux<ChatResponse> displayFlux = preFlux
                .concatWith(
                        chatResponseFlux
                                .doOnNext(sqlCollector::append)
                                .map(ChatResponseUtil::createPureResponse)
                )
                .concatWith(
                        Flux.just(
                                ChatResponseUtil.createPureResponse(TextType.SQL.getEndSign()),
                                ChatResponseUtil.createResponse("SQL生成完成")
                        )
                );

        // The mapper ignores its argument and returns the collector's text, which holds only the
        // model chunks and none of the signs or status messages.
        Flux<GraphResponse<StreamingOutput>> generator = FluxUtil.createStreamingGeneratorWithMessages(
                this.getClass(),
                state,
                (result) -> Map.of("sql", sqlCollector.toString()),
                displayFlux
        );

        return Map.of("GENERATE_SQL_NODE_OUTPUT", generator);
    }
}
