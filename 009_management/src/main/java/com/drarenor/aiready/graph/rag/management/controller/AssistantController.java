/*
 * Serves the /api/v1 REST endpoints of the assistant. Chat requests take one of two paths: a
 * synchronous call into a query service that keeps a current module code, or a run of a state
 * graph on a dedicated executor. Both paths read the chat id and module code from request headers.
 * The remaining endpoints pass lookups of roles, domains and modules straight to their services,
 * or return a fixed list of models.
 */
package com.drarenor.aiready.graph.rag.management.controller;

import com.alibaba.cloud.ai.graph.CompileConfig;
import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceReRank;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceV2;
import com.drarenor.aiready.graph.rag.agent.service.ModuleService;
import com.drarenor.aiready.graph.rag.db.bo.Domain;
import com.drarenor.aiready.graph.rag.db.bo.Role;
import com.drarenor.aiready.graph.rag.management.service.DomainService;
import com.drarenor.aiready.graph.rag.management.service.RoleService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@RequestMapping(value = "/api/v1")
@RestController
public class AssistantController {
    Logger logger = LoggerFactory.getLogger(AssistantController.class);
    @Autowired
    E10ServiceReRank e10ServiceReRank;
    @Autowired
    private E10ServiceV2 e10ServiceV2;

    @Autowired
    private RoleService roleService;

    @Autowired
    ModuleService moduleService;

    @Autowired
    DomainService domainService;

    /**
     * Graph definition used by chatGraph, which compiles it afresh on each request.
     */
    @Autowired
    @Qualifier("graphqueryCaseGraph")
    StateGraph stateGraph;

    // 注入专用线程池
    @Autowired
    @Qualifier("graphdbOperationExecutor")
    private Executor blockingGraphExecutor;

    /**
     * Returns the service's answer text as the response body, after making sure the service is set
     * to the header's module code.
     */
    @RequestMapping(path = "/chat")
    public String chat(@RequestHeader Map<String, String> headers, @RequestBody String requestBody) {
        String chatid = headers.get("chatid");
        String moduleCode = headers.get("modulecode");
        String roleCode = headers.get("rolecode");

        System.out.println("chatid:" + chatid + " moduleCode:" + moduleCode + " roleCode:" + roleCode);
        // 判断是否已经设置module code
        if (!moduleCode.equals(e10ServiceV2.getCurrentModuleCode())) {
            // The service keeps its current module code between calls, so it is switched only when
            // the header names a different one. A request without the header fails here and leaves
            // it as it is.
            e10ServiceV2.changeModuleCode(moduleCode);
        }

        // The query runs under this request's module code, not the service's current one, which
        // another request may switch meanwhile.
        return e10ServiceV2.query(chatid, moduleCode, requestBody);
    }

    /**
     * Wraps the graph run in a Mono so the request thread is not held while the blocking graph
     * work runs on the graphdbOperationExecutor pool.
     */
    @RequestMapping(path = "/chat-graph")
    public Mono<String> chatGraph(@RequestHeader Map<String, String> headers, @RequestBody String requestBody) {
        String chatid = headers.get("chatid");
        String moduleCode = headers.get("modulecode");
        String roleCode = headers.get("rolecode");

        System.out.println("request params | chatid:" + chatid + " moduleCode:" + moduleCode + " roleCode:" + roleCode  + " input:" + requestBody);

        // A missing chatid or modulecode header is passed as an empty string (Map.of rejects null values).
        Map<String, Object> params = Map.of("input", requestBody, "chatid", Objects.toString(chatid, ""), "moduleCode", Objects.toString(moduleCode, ""));
        // Every request passes the same thread id. The chat id reaches the graph through the input
        // map instead.
        RunnableConfig config = RunnableConfig.builder().threadId("defalut").build();

        // 返回一个 Mono 包装同步操作
        return Mono.fromCallable(() -> {
                    // Because fromCallable is lazy, compilation and invocation start only when the
                    // framework subscribes. A new CompiledGraph is built per request, and the
                    // recursion limit of 100 caps how many steps one run may take.
                    CompiledGraph compiledGraph = stateGraph.compile(CompileConfig.builder().recursionLimit(100).build());
                    // Blocking call that runs the whole graph with the input map as the initial
                    // state.
                    Optional<OverAllState> res = compiledGraph.invoke(params, config);

                    // If invoke returns an empty Optional, get throws, and the Mono emits that as
                    // an error. If the final state has no "result" value, the response is an empty
                    // string.
                    return res.get().value("result", String.class).orElse("");
                })
                .subscribeOn(Schedulers.fromExecutor(blockingGraphExecutor)); // 指定线程池
    }



    /**
     * Returns every role, as RoleService provides them.
     */
    @GetMapping("/getRoles")
    public List<Role> getRoles() {
        return roleService.findAll();
    }

    @GetMapping("/getDomains")
    public List<Domain> getDomains() {
        // Returns every domain; a caller usually picks one here and then lists its modules.
        return domainService.findAllDomain();
    }

    @GetMapping("/getModulesByDomainCode")
    public List<com.drarenor.aiready.graph.rag.db.bo.Module> getModulesByDomainCode(@RequestParam("domainCode") String domainCode) {
        // Lists the modules that DomainService links to the given domainCode, which is a required
        // query parameter.
        return domainService.getModulesByDomainCode(domainCode);
    }

    @GetMapping("/getModuleByCode")
    public com.drarenor.aiready.graph.rag.db.bo.Module getModuleByCode(String moduleCode){
        // Looks up a single module by code through ModuleService.
        return moduleService.getModuleByCode(moduleCode);
    }




    /**
     * Returns a hard-coded model catalogue under the "data" key. Because a HashSet holds it, the
     * order of the two entries in the JSON is not fixed.
     */
    @RequestMapping(path = "/dashscope/getModels")
    public Map<String, Set<ModelInfo>> getModels() {

        Set<ModelInfo> models = new HashSet<>();
        models.add(new ModelInfo("qwen3-max", "通义千问超大规模语言模型，适合复杂、多步骤任务"));
        models.add(new ModelInfo("qwen3-coder-plus", "通义千问快速版，适合简单任务，响应速度快、成本低"));


        return Map.of("data",models);
    }


    /**
     * Immutable model name and description pair; Jackson serializes it through the two getters as
     * "model" and "desc".
     */
    static public class ModelInfo {
        private String model;
        private String desc;

        public ModelInfo(String model, String desc) {
            this.model = model;
            this.desc = desc;
        }

        public String getModel() {
            return model;
        }

        public String getDesc() {
            return desc;
        }
    }

}
