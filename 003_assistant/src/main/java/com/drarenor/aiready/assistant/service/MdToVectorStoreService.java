/*
 * Loads one text resource and splits it at a fixed run of dollar signs. Each piece is tagged with
 * a source name, and the pieces go to EmbeddingService under the agent name from ConstantUtils.
 * md2VectorStoreT100 reads the resource and wraps the pieces. hierarchicalSplit does the cutting,
 * applying each separator in turn to the pieces left by the one before.
 */
package com.drarenor.aiready.assistant.service;

import com.drarenor.aiready.assistant.component.EmbeddingService;
import com.drarenor.aiready.assistant.util.ConstantUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.document.Document;
import org.springframework.ai.reader.TextReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 将md文件内容读取并切分为带来源元数据的文档
 *
 */
@Service
public class MdToVectorStoreService {

    @Autowired
    EmbeddingService aiEmbeddingService;

    @Value("classpath:rag/t100/开窗API实体关系模型.md")
    Resource t100openWinKnowledgeOfServiceDocs;

    @Value("classpath:rag/t100/t100银企直连对账API说明.md")
    Resource t100apiKnowledgeOfServiceDocs2;

    @Value("classpath:rag/t100/API执行前的校验规则.json")
    Resource validateDoc;

    @Value("classpath:rag/t100/API执行前的默认值和公式规则.json")
    Resource formulaDoc;


    /**
     * 读取指定resource的内容，按自定义分隔符切分后转为Document
     */
    public void md2VectorStoreT100(String resourceId,String sourceMetadataName) {

        // The reader's output replaces this initial empty list. resourceId is a resource location
        // string handed to TextReader.
        List<Document> documents = new ArrayList<>();

        //text切割使用的分隔符
        List<String> customSeps = List.of(
                "$$$$$$$$$$$$$$$$$$$$");

        //text切割：读取一个resource的md
        documents = new TextReader(resourceId).read();

        // texts holds each document's text; null or empty texts are dropped.
        List<String> texts = documents.stream()
                .map(Document::getText)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // With separator S, text aSbSc becomes aS, bS and c, so every piece except the last keeps
        // its trailing separator.
        boolean keepSepInPreSplit = true; // 预切阶段保留分隔符

        // 用自定义分隔符逐层切
        List<String> preChunks = hierarchicalSplit(texts, customSeps, keepSepInPreSplit);

        // 转成 Spring AI 的 Document，保留 source 元数据
        List<Document> docs = preChunks.stream()
            .map(c -> new Document(c, Map.of("source", sourceMetadataName)))
            .collect(Collectors.toList());
        // Every chunk from this resource carries the same single metadata entry, source, set to
        // sourceMetadataName.
        aiEmbeddingService.addDocuments(ConstantUtils.AGENT_NAME, docs);
    }



    /**
     * 分层切割
     * @param parts 待切割的文本段
     * @param separators 依次使用的分隔符
     * @param keepSeparator 分段的时候是否保留标识
     * @return 切割后的文本段
     */
    static List<String> hierarchicalSplit(List<String> parts, List<String> separators, boolean keepSeparator) {
        // Separators are applied in list order, and each pass replaces parts with its output, so a
        // later separator only cuts the pieces an earlier one left.
        for (String sep : separators) {
            // Null or empty separators are skipped. An empty quoted pattern would otherwise split
            // between every character.
            if (sep == null || sep.isEmpty()) continue;
            List<String> next = new ArrayList<>();
            for (String p : parts) {
                // 注意第三个参数 -1：保留末尾空串，避免信息丢失
                String[] arr = p.split(Pattern.quote(sep), -1);
                // No match gives a one-element array, so the text is kept whole, even when it is
                // empty.
                if (arr.length == 1) {
                    // 本段没切出来，保持不变
                    next.add(p);
                    continue;
                }
                for (int i = 0; i < arr.length; i++) {
                    String piece = arr[i];
                    // 需要保留分隔符时：除最后一段外都加回 sep
                    if (keepSeparator && i < arr.length - 1) {
                        piece = piece + sep;
                    }
                    // 丢弃空白段，避免连续分隔符产生空分片
                    if (!piece.isEmpty()) {
                        next.add(piece);
                    }
                }
            }
            parts = next;
        }
        // When no separator is usable, the input list itself is returned.
        return parts;
    }



}
