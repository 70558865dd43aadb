/*
 * Stores and reads chat turns in the ai_chat_memory table, keyed by chatid and ordered by the
 * integer turn column. Callers work out the next turn from getMaxTurn before calling insert, and
 * the read methods return the newest turns first.
 */
package com.drarenor.aiready.assistant.repository;

import com.drarenor.aiready.assistant.graph.entity.ChatHistory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ChatHistoryRepository {

    @Autowired
    @Qualifier("pgSqlJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    private static final String TABLE_NAME = "ai_chat_memory";

    public void insert(ChatHistory chatHistory){
        String sql = "insert into " + TABLE_NAME + " (chatid,type, turn, user_input, content) values (?, ?, ?, ?, ?)";
        jdbcTemplate.update(sql, chatHistory.getChatid(), chatHistory.getType(), chatHistory.getTurn(), chatHistory.getUserInput(), chatHistory.getContent());
    }

    public ChatHistory getLastHistory(String chatid){
        // Reads only the newest turn, and returns null instead of throwing when the chat has no
        // rows.
        String sql = "select * from " + TABLE_NAME + " where chatid = ? order by turn desc limit 1";
        List<ChatHistory> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ChatHistory.class), chatid);
        return list.size() > 0 ? list.get(0) : null;
    }

    public List<ChatHistory> getHistoryList(String chatid){
        // Returns at most five rows, newest first, so a caller that wants the oldest first must
        // reverse the list.
        String sql = "select * from " + TABLE_NAME + " where chatid = ? order by turn desc limit 5";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ChatHistory.class), chatid);
    }

    public int getMaxTurn(String chatid){
        String sql = "select max(turn) from " + TABLE_NAME + " where chatid = ?";
        // max() returns one row holding NULL when the chat has no rows, so a new chat reports 0
        // and its first insert gets turn 1.
        Integer maxTurn = jdbcTemplate.queryForObject(sql, Integer.class, chatid);
        return maxTurn != null ? maxTurn : 0;
    }

}
