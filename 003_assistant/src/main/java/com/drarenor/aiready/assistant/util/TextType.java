package com.drarenor.aiready.assistant.util;

/**
 * Kinds of text block in a node's stream; each block is sent between its start and end sign.
 */
public enum TextType {
    JSON("```json", "```"),
    MARK_DOWN("```markdown", "```"),
    TOGUI("```togui", "```");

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

    /**
     * The type whose start sign the chunk is, or null.
     */
    public static TextType fromStartSign(String chunk) {
        for (TextType type : values()) {
            if (type.startSign.equals(chunk)) {
                return type;
            }
        }
        return null;
    }
}
