/*
 * MyBatis-Plus mapper for ChatHistory: BaseMapper supplies generic CRUD, and the extra queries are
 * keyed by chat id.
 */
package com.drarenor.aiready.graph.rag.db.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChatHistoryMapper extends BaseMapper<ChatHistory> {
    @Override
    int insert(ChatHistory chatHistory);

    /**
     * The return type is Integer, not int, so a query that matches no rows can yield null.
     */
    Integer getMaxTurn(@Param("chatid") String chatid);

    ChatHistory getLastHistory(@Param("chatid") String chatid);

    List<ChatHistory> getHistoryList(@Param("chatid") String chatid, @Param("limitSize") int limitSize);
}
