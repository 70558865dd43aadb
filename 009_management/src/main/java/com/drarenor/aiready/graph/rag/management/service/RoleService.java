/*
 * Returns every role by delegating to RoleMapper.findAll and handing back its list as it comes;
 * Spring injects the mapper.
 */
package com.drarenor.aiready.graph.rag.management.service;

import com.drarenor.aiready.graph.rag.db.bo.Role;
import com.drarenor.aiready.graph.rag.db.mapper.RoleMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleService {

    @Autowired
    private RoleMapper roleMapper;

    public List<Role> findAll(){
        return roleMapper.findAll();
    }
}
