package com.drarenor.aiready.graph.rag.agent.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Prompt工具类
 *
 */
public class PromptUtil {


    private static String loadPromptFromFile(String filePath, Object... args) {

        ClassPathResource resource = new ClassPathResource(filePath);

        String template = null;
        try {
            // The file is read from the classpath as UTF-8 on every call, with no caching. An
            // IOException is rethrown unchecked.
            template = resource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Templates use String.format placeholders filled by position. For example, the first %s
        // in ask_for_tables_from_dbmeta.txt receives dbMeta and the second receives the query. A
        // literal percent sign in a template must be written as %%.
        return String.format(template, args);

    }

    /**
     * 产生提问表信息的 Prompt
     *
     * @param query  提问 query
     * @param dbMeta 数据库全部表信息
     * @return String
     */
    public static String askForTables(String query, String dbMeta) {
        // The argument order must match the placeholder order in the file: dbMeta first, then the
        // query.
        return loadPromptFromFile("prompts/ask_for_tables_from_dbmeta.txt", dbMeta, query);
    }

    /**
     * 产生提问SQL的 Prompt
     *
     * @param query     提问 query
     * @param tableMeta 相关表信息
     * @return String
     */
    public static String askForSql(String query, String tableMeta) {
        return loadPromptFromFile("prompts/ask_for_sql.txt", tableMeta, query);
    }

    /**
     * 产生提问SQL,带示例的 Prompt
     *
     * @param query       提问 query
     * @param tableMeta   相关表信息
     * @param extendQuery 多路召回 query
     * @param content     相关文档内容
     * @param example     案例信息
     * @return String
     */
    public static String askForSqlWithExample(String query,
                                              String tableMeta,
                                              String extendQuery,
                                              String content,
                                              String example) {
        return loadPromptFromFile("prompts/ask_for_sql_with_example.txt",
                tableMeta,
                query,
                extendQuery,
                content,
                example);
    }

    /**
     * 延伸query的 Prompt
     *
     * @param query
     * @return
     */
    public static String expandQuery(String query) {
        return loadPromptFromFile("prompts/expand_query.txt", query);
    }


    /**
     * rerank的Prompt
     *
     * @param query query
     * @param docs  待排序文档
     * @return
     */
    public static String askForReRank(String query, String docs) {
        // Here the query comes before the documents, unlike the table-metadata prompts.
        return loadPromptFromFile("prompts/ask_for_rerank.txt", query, docs);
    }


    /**
     * 导入的prompt文件
     *
     * @param promptResource
     * @param variables
     * @return
     */
    public static Prompt createPrompt(Resource promptResource, Map<String, Object> variables) {
        String promptString;
        try {
            promptString = promptResource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load prompt template", e);
        }

        // This path uses PromptTemplate named variables instead of String.format, so the map keys
        // must match the placeholder names in the resource.
        PromptTemplate promptTemplate = new PromptTemplate(promptString);
        return promptTemplate.create(variables);
    }

}
