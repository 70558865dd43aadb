/*
 * Loads a module and resolves its comma-separated entity codes into ModuleEntity rows through a
 * second mapper.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.db.bo.Module;
import com.drarenor.aiready.graph.rag.db.bo.ModuleEntity;
import com.drarenor.aiready.graph.rag.db.mapper.ModuleEntityMapper;
import com.drarenor.aiready.graph.rag.db.mapper.ModuleMapper;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModuleService {

    @Autowired
    private ModuleMapper moduleMapper;

    @Autowired
    private ModuleEntityMapper moduleEntityMapper;

    /**
     * Returns null when no module has the code. Otherwise it splits entitys on commas, so "A,B"
     * gives [A, B], and attaches the entities found for those codes. Codes are not trimmed, so "A,
     * B" looks up " B".
     */
    public Module getModuleByCode(String moduleCode) {
        Module module = moduleMapper.getModuleByCode(moduleCode);
        if (module != null) {
            List<String> list = Arrays.stream(module.getEntitys().split(",")).toList();
            List<ModuleEntity> moduleEntitys = moduleEntityMapper.findEntitysByCode(list);
            module.setModuleEntitys(moduleEntitys);
        }
        return module;
    }

    public List<ModuleEntity> getAllEntitysWithCase() {
        return moduleEntityMapper.findAllEntityWithCase();
    }
}
