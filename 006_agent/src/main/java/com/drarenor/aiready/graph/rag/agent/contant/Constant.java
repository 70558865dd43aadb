/*
 * Shared string keys for the agent graph: node names, the keys nodes read and write in the graph
 * state, error fields and stream event names. Only the values matter at runtime. Some code reads
 * the same keys as literals, such as ClarifierNode using "input", "chatid" and "tables". Changing
 * a value here without changing those literals breaks the link between the two sides.
 */
package com.drarenor.aiready.graph.rag.agent.contant;

public class Constant {
    public final static String PROJECT_PROPERTIES_PREFIX = "spring.ai.alibaba.agent";
    public final static String INPUT_KEY ="input";
    /**
     * Fallback for an absent state value; ClarifierNode reads a missing error code as this empty
     * string, which matches none of its branches.
     */
    public final static String DEFAULT ="";
    public final static String AGENT_ID = "agentId";
    public final static String INPUT_CHAT_ID = "chatid";
    public final static String INPUT_MODULE_CODE = "moduleCode";
    /**
     * Same text as the key GenerateSqlNode's mapper puts the generated SQL under.
     */
    public final static String SQL = "sql";

    public final static String QUERY_INTENT_NODE = "queryIntentNode";
    public final static String QUERY_CASE_NODE = "queryCaseNode";
    public final static String GENERATE_SQL_NODE = "generateSqlNode";
    public final static String SQL_EXECUTOR_NODE = "sqlExecutorNode";
    public final static String CLARIFIER_NODE = "clarifierNode";

    public final static String ERROR_CODE = "errorCode";
    public final static String ERROR_MSG = "errorMsg";


    public final static String QUERY_INTENT_NODE_OUTPUT = "QUERY_INTENT_NODE_OUTPUT";
    public final static String QUERY_INTENT_NODE_FOLLOW_UP_OUTPUT = "followUp";
    public final static String QUERY_INTENT_NODE_FOLLOW_UP_QUESTION_OUTPUT = "followUpQuestion";

    public final static String QUERY_CASE_NODE_OUTPUT = "QUERY_CASE_NODE_OUTPUT";
    public final static String QUERY_CASE_NODE_OUTPUT_SQL = "queryCaseSql";
    public final static String QUERY_CASE_NODE_OUTPUT_TABLES = "caseTables";

    public final static String MODULE_TABLES = "tables";

    public final static String CLARIFIER_NODE_OUTPUT = "CLARIFIER_NODE_OUTPUT";

    public final static String SQL_EXECUTOR_NODE_OUTPUT = "SQL_EXECUTOR_NODE_OUTPUT";

    public final static String GENERATE_SQL_NODE_OUTPUT = "GENERATE_SQL_NODE_OUTPUT";

    public final static String RESULT = "result";

    public final static String IS_ONLY_NL2SQL = "IS_ONLY_NL2SQL";
    public final static String PLAIN_REPORT = "PLAIN_REPORT";
    public final static String MULTI_TURN_CONTEXT = "MULTI_TURN_CONTEXT";

    public final static String STREAM_EVENT_COMPLETE = "complete";
    public final static String STREAM_EVENT_ERROR = "error";
}
