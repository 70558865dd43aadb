/*
 * Stores and reads per-chat conversation records through a mapper, giving each new record a turn
 * number one past the highest stored for its chat id. Records arrive either ready-made or built
 * from a SQL-generation result. Reads return the most recent entry, a list capped by a configured
 * size, or that same list rendered as numbered Markdown text.
 */
package com.drarenor.aiready.graph.rag.agent.service;

import com.drarenor.aiready.graph.rag.agent.entity.GenerateSqlStatus;
import com.drarenor.aiready.graph.rag.db.bo.ChatHistory;
import com.drarenor.aiready.graph.rag.db.mapper.ChatHistoryMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * 聊天紀錄資料庫服務
 */
@Service
public class ChatHistoryService {

    @Autowired
    private ChatHistoryMapper chatHistoryMapper;

    /** 帶入聊天歷史的筆數 */
    @Value("${chat.history.size:5}")
    private int chatHistorySize;

    /**
     * 新增聊天紀錄
     *
     * @param chatHistory 聊天紀錄物件
     */
    public void add(ChatHistory chatHistory) {
        // 取得目前交談輪數
        Integer maxTurn = this.chatHistoryMapper.getMaxTurn(chatHistory.getChatid());
        // 新交談輪數
        chatHistory.setTurn((ObjectUtils.isEmpty(maxTurn)) ? 0 : maxTurn + 1);
        // The turn set above is 0 when the mapper returns null because the chat has no rows yet;
        // otherwise it is the stored maximum plus one, so a maximum of 3 gives 4.
        this.chatHistoryMapper.insert(chatHistory);
    }


    /**
     * 按照生成sql的結果新增聊天紀錄
     *
     * @param status 生成sql的結果
     */
    public void add(GenerateSqlStatus status) {
        // Turn is left unset here because add(ChatHistory) assigns it before inserting.
        ChatHistory chatHistory = new ChatHistory();
        chatHistory.setChatid(status.getChatid());
        chatHistory.setQuery(status.getQuery());
        chatHistory.setGeneratedSql(status.getSql());
        chatHistory.setDbData(status.getResultDataString());
        this.add(chatHistory);
    }


    /**
     * 根据chatid取出最新的一筆聊天纪录
     *
     * @param chatid 会话id
     * @return 最新的一筆聊天纪录
     */
    public ChatHistory getLastHistory(String chatid) {
        return this.chatHistoryMapper.getLastHistory(chatid);
    }

    /**
     * 根据chatid取出指定數量的聊天纪录
     *
     * @param chatid 会话id
     * @return 指定數量的聊天纪录列表
     */
    public List<ChatHistory> getHistoryList(String chatid) {
        // The cap comes from chat.history.size, which is 5 when not configured.
        return this.chatHistoryMapper.getHistoryList(chatid, chatHistorySize);
    }

    /**
     * 根据chatid取出指定數量的聊天纪录，並組成 Markdown 編號列表
     *
     * @param chatid 会话id
     * @return Markdown 格式的聊天纪录
     */
    public String getHistoryListMd(String chatid) {
        List<ChatHistory> his = this.chatHistoryMapper.getHistoryList(chatid, chatHistorySize);
        StringBuffer md = new StringBuffer();
        // Numbering starts at 1, so two rows give "1. <createdAt>" and "2. <createdAt>", each
        // followed by query and result lines; no rows give an empty string.
        int i = 1;
        for (ChatHistory h : his) {
            md.append(i++ + ". ").append(h.getCreatedAt())
                    .append("\n")
                    .append("- query: ").append(h.getQuery())
                    .append("\n")
                    .append("- result: ").append(h.getDbData())
                    .append("\n");
        }
        return md.toString();
    }


}
