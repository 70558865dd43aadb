/*
 * Serves the UI endpoints under /api/v1/graph/gr, and most of them simply delegate to an injected
 * service. These include listing domains and their modules, looking up or switching the module
 * code, generating SQL for a module and query, running SQL, reading history and bumping its usage
 * count, and saving query-to-SQL examples. generateSql, getModuleByCode and getDataFromE10Db wrap
 * their results in Msg; getDataFromE10Db turns any exception into Msg.error instead of failing the
 * request.
 */
package com.drarenor.aiready.graph.rag.management.controller;

import com.drarenor.aiready.graph.rag.agent.entity.GenerateSqlStatus;
import com.drarenor.aiready.graph.rag.agent.service.E10DbService;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceV2;
import com.drarenor.aiready.graph.rag.agent.service.HistoryService;
import com.drarenor.aiready.graph.rag.agent.service.ModuleService;
import com.drarenor.aiready.graph.rag.agent.service.SqlExampleService;
import com.drarenor.aiready.graph.rag.common.dto.Msg;
import com.drarenor.aiready.graph.rag.db.bo.Domain;
import com.drarenor.aiready.graph.rag.db.bo.History;
import com.drarenor.aiready.graph.rag.db.bo.Module;
import com.drarenor.aiready.graph.rag.management.service.DomainService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/graph/gr")
public class UiController {

    Logger logger = LoggerFactory.getLogger(UiController.class);

    @Autowired
    E10ServiceV2 e10ServiceV2;

    @Autowired
    E10DbService e10DbService;

    @Autowired
    HistoryService historyService;

    @Autowired
    DomainService domainService;

    @Autowired
    SqlExampleService sqlExampleService;

    @Autowired
    ModuleService moduleService;

    @GetMapping("/getDomains")
    public List<Domain> getDomains(){
        return domainService.findAllDomain();
    }

    @GetMapping("/getModulesByDomainCode")
    public List<Module> getModulesByDomainCode(@RequestParam("domainCode") String domainCode){
        logger.info("domainCode:" + domainCode);
        return domainService.getModulesByDomainCode(domainCode);
    }

    @GetMapping("/changeModuleCode")
    public void changeModule(@RequestParam("moduleCode") String moduleCode){
        logger.info("change new moduleCode:" + moduleCode);
        e10ServiceV2.changeModuleCode(moduleCode);
    }

    @GetMapping("/getModuleByCode")
    public Msg getModuleByCode(String moduleCode){
        logger.info("get active module moduleCode:" + moduleCode);
        return  Msg.ok(moduleService.getModuleByCode(moduleCode));
    }

    @GetMapping("/test")
    public String test(){
        return "hello from backend";
    }

    @GetMapping("/generateSql")
    public Msg generateSql(@RequestParam("moduleCode") String moduleCode, @RequestParam("query") String query){
        System.out.println("moduleCode:" + moduleCode + ", query:" + query);
        // The response keeps only two fields of the status, under the keys "sql" and
        // "sqlGenerateWays". A null status from the service would fail here with a
        // NullPointerException.
        GenerateSqlStatus status = e10ServiceV2.generateSql(moduleCode, query);
        // HashMap gives no fixed key order, so the two fields may appear in either order in the
        // printed map and the JSON.
        Map<String, Object> data = new HashMap<>();
        data.put("sql", status.getSql());
        data.put("sqlGenerateWays", status.getSqlGenerateWays());
        System.out.println(data);
        return Msg.ok(data);
    }

    @PostMapping("/getDataFromE10Db")
    public Msg getDataFromE10Db(@RequestParam("sql") String sql){
        System.out.println("sql:" + sql);
        Msg msg = null;
        try {
            // Any Exception, including runtime ones, is caught and returned as Msg.error with its
            // message, and that message may itself be null. The HTTP call therefore still
            // completes normally and the caller must check the Msg.
            msg = Msg.ok(e10DbService.query(sql));
        }catch (Exception e){
            msg = Msg.error(e.getMessage());
            e.printStackTrace();
        }

        return msg;
    }

    @GetMapping("/findHistorySql")
    public List<History> findHistorySql(){
        return historyService.findAll();
    }

    @GetMapping("/increaseUsed")
    public void increaseUsed(@RequestParam("id") Long id){
        // id must parse as a Long, so a missing or non-numeric value is rejected before
        // increaseUsed is reached.
        historyService.increaseUsed(id);
    }

    @PostMapping("/saveExample")
    public void saveExample(@RequestParam("query") String query, @RequestParam("sql") String sql){
        System.out.println("query:" + query);
        // The query and SQL pair is passed as received, and this endpoint returns nothing to
        // confirm the save.
        sqlExampleService.saveSqlExample(query, sql);
    }
}
