/*
 * Exposes three GET endpoints under /api/v1/graph/e10. Each takes a required "query" parameter,
 * passes it to a different injected service (E10Service, E10ServiceNoRag or E10ServiceReRank) and
 * returns that service's string result unchanged as the response body.
 */
package com.drarenor.aiready.graph.rag.management.controller;

import com.drarenor.aiready.graph.rag.agent.service.E10Service;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceNoRag;
import com.drarenor.aiready.graph.rag.agent.service.E10ServiceReRank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/graph/e10")
public class E10Controller {

    /**
     * Spring fills these fields after construction, so an instance created with new outside the
     * container has all three as null.
     */
    @Autowired
    E10Service e10Service;

    @Autowired
    E10ServiceNoRag e10ServiceNoRag;

    @Autowired
    E10ServiceReRank e10ServiceReRank;

    @GetMapping("/q")
    public String query(@RequestParam("query") String query){
        return e10Service.queryFromGraphRag(query);
    }

    @GetMapping("/qn")
    public String queryNoRag(@RequestParam("query") String query){
        return e10ServiceNoRag.queryFromLLMWithNoRag(query);
    }

    @GetMapping("/qr")
    public String queryWithReRank(@RequestParam("query") String query){
        return e10ServiceReRank.queryWithReRank(query);
    }
}
