/*
 * Lists all domains and the modules under a given domain code by passing calls straight through to
 * DomainMapper and ModuleMapper, with no filtering or caching added here.
 */
package com.drarenor.aiready.graph.rag.management.service;

import com.drarenor.aiready.graph.rag.db.bo.Domain;
import com.drarenor.aiready.graph.rag.db.bo.Module;
import com.drarenor.aiready.graph.rag.db.mapper.DomainMapper;
import com.drarenor.aiready.graph.rag.db.mapper.ModuleMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainService {

    @Autowired
    private DomainMapper domainMapper;
    @Autowired
    private ModuleMapper moduleMapper;

    public List<Domain> findAllDomain(){
        return domainMapper.findAll();
    }

    /**
     * How domainCode is matched to modules is left entirely to ModuleMapper.
     */
    public List<Module> getModulesByDomainCode(String domainCode){
        return moduleMapper.getModulesByDomainCode(domainCode);
    }

}
