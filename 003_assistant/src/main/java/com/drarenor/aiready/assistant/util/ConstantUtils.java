/*
 * Holds shared string constants: a configuration property prefix, agent names, an HTML wrapper
 * pair, map and event keys, and intent type labels. Every field is public static final and set
 * from a literal, so each is a compile-time constant that can serve as a switch case label or an
 * annotation value.
 */
package com.drarenor.aiready.assistant.util;

public class ConstantUtils {
    public static final String PROJECT_PROPERTIES_PREFIX = "spring.ai.alibaba.agent";
    public static final String E10_AGENT_NAME = "e10_poc";
    public static final String T100_AGENT_NAME = "t100poc";
    public static final String AGENT_NAME = "generate";

    /**
     * HTML_START opens an h5 and a font tag, and HTML_END closes them in reverse order. The two
     * are meant to be concatenated around a message, for example HTML_START + text + HTML_END.
     */
    public static final String HTML_START = "<h5>✅<font size ='3' color='#969696'>";
    public static final String HTML_END = "</font></h5>";
    public static final String DEFAULT = "";
    public static final String RESULT = "result";
    public static final String ORDER_INTENT = "orderIntent";
    public static final String INTENT_TYPE = "intent_type";
    /**
     * The two stream event names tell a consumer whether a stream ended normally or with a
     * failure.
     */
    public static final String STREAM_EVENT_COMPLETE = "complete";
    public static final String STREAM_EVENT_ERROR = "error";
    public static final String INPUT_KEY = "user_input";
    public static final String AGENT_ID = "agentId";
    public static final String INPUT_CHAT_ID = "chatid";
    public static final String OPENWIN_CONFIRM = "openwin_confirm_output";
    public static final String MULTI_TURN_CONTEXT = "MULTI_TURN_CONTEXT";

    /**
     * Each intent label's string value is identical to its constant name, so a label can be
     * compared or logged without any lookup.
     */
    public static final String INTENT_TYPE_TOUSERCONFIRM =  "INTENT_TYPE_TOUSERCONFIRM";
    public static final String INTENT_TYPE_ADD =  "INTENT_TYPE_ADD";
    public static final String INTENT_TYPE_EDIT =  "INTENT_TYPE_EDIT";
    public static final String INTENT_TYPE_OPENWINSELECT =  "INTENT_TYPE_OPENWINSELECT";
    public static final String INTENT_TYPE_COMMIT =  "INTENT_TYPE_COMMIT";
    public static final String INTENT_TYPE_SEARCH =  "INTENT_TYPE_SEARCH";
    public static final String INTENT_TYPE_OTHER =  "INTENT_TYPE_OTHER";
    public static final String JOB_FUNCTION_CODE =  "JOB_FUNCTION_CODE";
    public static final String FUNCTION_REQUEST_OUTPUT =  "FUNCTION_REQUEST_OUTPUT";

}
