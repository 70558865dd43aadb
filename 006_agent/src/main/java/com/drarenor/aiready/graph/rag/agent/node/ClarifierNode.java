/*
 * Graph node that asks a chat model for a clarifying suggestion after an earlier step reports a
 * failure through an error code in the state. doApply picks one of two prompt templates by error
 * code. Each builder gathers the current time, the user input, the module's table list and the
 * chat history into template parameters. The model's answer is returned under the result key with
 * a fixed lead-in.
 */
package com.drarenor.aiready.graph.rag.agent.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.aiready.graph.rag.agent.service.ChatHistoryService;
import com.drarenor.aiready.graph.rag.agent.util.PromptUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import static com.drarenor.aiready.graph.rag.agent.contant.Constant.DEFAULT;
import static com.drarenor.aiready.graph.rag.agent.contant.Constant.ERROR_CODE;
import static com.drarenor.aiready.graph.rag.agent.contant.Constant.ERROR_MSG;
import static com.drarenor.aiready.graph.rag.agent.contant.Constant.RESULT;

@Service
public class ClarifierNode implements BaseNodeAction {

    private static final Logger logger = LoggerFactory.getLogger(ClarifierNode.class);

    @Autowired
    @Qualifier("graphopenAiChatClient")
    private ChatClient chatClient;

    @Autowired
    private ChatHistoryService chatHistoryService;

    @Value("classpath:prompts/nodes/carifier_possiable_entity.txt")
    private Resource possibleEntityPrompt;

    @Value("classpath:prompts/nodes/carifier_possiable_question.txt")
    private Resource possibleQuestionPrompt;

    /**
     * Only three codes trigger a model call: "noCase" asks for likely entities, and "errorSql" or
     * "noData" ask for likely questions. Any other code, including the empty default when none is
     * set, returns an empty result without calling the model.
     */
    @Override
    public Map<String, Object> doApply(OverAllState state) throws Exception {
        String errorCode = state.value(ERROR_CODE, String.class).orElse(DEFAULT);
        String errorMsg = state.value(ERROR_MSG, String.class).orElse(DEFAULT);

        logger.info("clarifierNode: 澄清节点 : " + errorCode + " : " + errorMsg);

        Map<String, Object> map = new HashMap<>();

        String result = "";
        if ("noCase".equals(errorCode)) {
            result = getPossibleEntity(state);
        } else if ("errorSql".equals(errorCode) || "noData".equals(errorCode)) {
            result = getPossibleQuestion(state);
        }

        map.put(RESULT, result);

        return map;
    }


    private String getPossibleEntity(OverAllState state) {

        // Time is taken in the Asia/Shanghai zone rather than the host's default and formatted as
        // yyyy-MM-dd HH:mm:ss, so the value does not depend on the server's zone setting.
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        String input = state.value("input", String.class).orElse("");
        String chatid = state.value("chatid", String.class).orElse("");
        // Missing state values fall back to empty strings, so all four template parameters are
        // always present.
        String entityList = state.value("tables", String.class).orElse("");

        String chatHistory = chatHistoryService.getHistoryListMd(chatid);

        Map<String, Object> params = new HashMap<>();
        params.put("currentTime", currentTime);
        params.put("input", input);
        params.put("entityList", entityList);
        params.put("chatHistory", chatHistory);

        Prompt prompt = PromptUtil.createPrompt(possibleEntityPrompt, params);
        // Blocking call that waits for the whole answer; a model failure propagates out of
        // doApply, and BaseNodeAction still logs the timing.
        String resultStr = chatClient.prompt(prompt).call().content();

        // The answer is prefixed with a fixed Chinese lead-in and a newline before it goes into
        // the state.
        return "您是否想问的是：\n" + resultStr;
    }

    /**
     * Takes the same inputs as getPossibleEntity; only the prompt template differs.
     */
    private String getPossibleQuestion(OverAllState state) {
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        String input = state.value("input", String.class).orElse("");
        String chatid = state.value("chatid", String.class).orElse("");
        String entityList = state.value("tables", String.class).orElse("");
        String chatHistory = chatHistoryService.getHistoryListMd(chatid);

        Map<String, Object> params = new HashMap<>();
        params.put("currentTime", currentTime);
        params.put("input", input);
        params.put("entityList", entityList);
        params.put("chatHistory", chatHistory);

        Prompt prompt = PromptUtil.createPrompt(possibleQuestionPrompt, params);
        String resultStr = chatClient.prompt(prompt).call().content();

        return "您是否想问的是：\n" + resultStr;
    }
}
