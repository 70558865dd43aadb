/*
 * Spring service exposing MyBatis-Plus generic CRUD and batch operations for Pagedsl through its
 * mapper.
 */
package com.drarenor.aiready.publish.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.aiready.publish.entity.Pagedsl;
import com.drarenor.aiready.publish.mapper.PagedslMapper;

import org.springframework.stereotype.Service;

@Service
public class PagedslService extends ServiceImpl<PagedslMapper, Pagedsl> {

}
