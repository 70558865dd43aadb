/*
 * Each constant wraps a streamed block in a fenced marker; the start sign ends with a newline and
 * the end sign adds newlines on both sides, so the block sits on lines of its own.
 */
package com.drarenor.aiready.graph.rag.agent.enums;

/**
 * 流式输出中一段内容的类型，前后用起止标记包围
 */
public enum TextType {
    JSON("```json\n", "\n```\n"),
    SQL("```sql\n", "\n```\n"),
    MARK_DOWN_TEXT("```markdown\n", "\n```\n");

    private final String startSign;
    private final String endSign;

    TextType(String startSign, String endSign) {
        this.startSign = startSign;
        this.endSign = endSign;
    }

    public String getStartSign() {
        return startSign;
    }

    public String getEndSign() {
        return endSign;
    }
}
