/*
 * Records chat turns and reads back recent history, and hands storage to ChatHistoryRepository.
 * add gives each new entry the next turn number before inserting it. getHistoryListMd renders the
 * same five-row history as a numbered text list.
 */
package com.drarenor.aiready.assistant.service;

import com.drarenor.aiready.assistant.graph.entity.ChatHistory;
import com.drarenor.aiready.assistant.repository.ChatHistoryRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AssistantChatHistoryService {

    @Autowired
    private ChatHistoryRepository chatHistoryDao;

    public void add(ChatHistory chatHistory) {
        // The turn is the chat's highest stored turn plus one, so the first entry of a chat gets
        // turn 1.
        int maxTurn = chatHistoryDao.getMaxTurn(chatHistory.getChatid());
        chatHistory.setTurn(maxTurn + 1);
        chatHistoryDao.insert(chatHistory);
    }

    public ChatHistory getLastHistory(String chatid) {
        return chatHistoryDao.getLastHistory(chatid);
    }

    public List<ChatHistory> getHistoryList(String chatid) {
        return chatHistoryDao.getHistoryList(chatid);
    }

    public String getHistoryListMd(String chatid) {
        List<ChatHistory> his = chatHistoryDao.getHistoryList(chatid);
        StringBuffer md  = new StringBuffer();
        int i=1;
        // Items are numbered in newest-first order, so item 1 is the latest turn. Each item has a
        // timestamp line followed by user_input and result bullets, and an empty history returns
        // an empty string.
        for(ChatHistory h : his) {
             md.append(i++). append(". ").append(h.getCreatedAt()).append("\n")
                   .append("- user_input: ").append(h.getUserInput()).append("\n")
                   .append("- result: ").append(h.getContent()).append("\n");
        }
        return md.toString();
    }
 
}
