/*
 * Exposes endpoints under /api/assistant that load content into a vector store. /save pushes four
 * fixed markdown and JSON resource paths through MdToVectorStoreService, each with a label.
 * /pgtovector and /pgtopg read product, version and jobCode from a JSON body and pass them to
 * PostgreToVectorStoreService. Each working endpoint returns the literal "OK" only after its
 * service calls come back, and /savetool does no work.
 */
package com.drarenor.aiready.assistant.controller;

import com.drarenor.aiready.assistant.service.MdToVectorStoreService;
import com.drarenor.aiready.assistant.service.PostgreToVectorStoreService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Describe: rest接口管理类
 */
@RequestMapping("/api/assistant")
@RestController
public class AssistantAgentController {
    @Autowired
    MdToVectorStoreService mdToVectorStoreService;
    
    @Autowired
    PostgreToVectorStoreService postgreToVectorStoreService;

    /**
     * 保存 embedding
     * @return
     */
    @GetMapping("/save")
    public String saveEmbedding(){
        // The four loads run one after another on the request thread, so an exception in one skips
        // the rest and the caller gets an error instead of "OK".
        mdToVectorStoreService.md2VectorStoreT100("rag/t100/t100银企直连对账API说明.md", "t100银企直连对账API说明");

        mdToVectorStoreService.md2VectorStoreT100("rag/t100/API执行前的默认值和公式规则.json", "API执行前的默认值和公式规则.json");

        mdToVectorStoreService.md2VectorStoreT100("rag/t100/开窗API实体关系模型.md", "开窗API实体关系模型.md");

        mdToVectorStoreService.md2VectorStoreT100("rag/t100/API执行前的校验规则.json", "API执行前的校验规则.json");

        return "OK";
    }

    /**
     *  pg转向量
     * @param requestBody
     * @return
     */
    @RequestMapping("/pgtovector")
    public String pgtovector(@RequestBody Map requestBody) {
        // The raw Map cast makes a non-string JSON value, such as version sent as the number 2,
        // throw ClassCastException. A missing key yields null, which is passed on unchanged.
        String version = (String) requestBody.get("version");
        String product = (String) requestBody.get("product");
        String jobCode = (String) requestBody.get("jobCode");
        // The service takes product, version, jobCode, which differs from the order the values are
        // read in, so keep the argument order when editing.
        postgreToVectorStoreService.pg2VectorStore(product, version, jobCode);
        return "OK";
    }

    /**
     *  pg转pg
     * @param requestBody
     * @return
     */
    @RequestMapping("/pgtopg")
    public String pgtopg(@RequestBody Map requestBody) {
        String version = (String) requestBody.get("version");
        String product = (String) requestBody.get("product");
        String jobCode = (String) requestBody.get("jobCode");
        // Takes the same three body keys and the same casting rules as /pgtovector, but calls
        // pg2pg instead of the vector-store load.
        postgreToVectorStoreService.pg2pg(product, version, jobCode);
        return "OK";
    }

    /**
     * 保存 工具向量
     * @return
     */
    @GetMapping("/savetool")
    public String savetoolEmbedding(){
    
        return "OK";
    }
}
