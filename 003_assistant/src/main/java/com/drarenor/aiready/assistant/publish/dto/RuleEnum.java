/*
 * Defines the rule kinds, each tied to a string that getValue and toString return and that parse
 * maps back, with None as the fallback for text that matches no other kind.
 */
package com.drarenor.aiready.assistant.publish.dto;

public enum RuleEnum {

    None(""),
    ShareDataRelation("ShareDataRelation"),
    ShareDataVariable("ShareDataVariable"),
    Formula("Formula"),
    Validator("Validator");

    private final String value;

    RuleEnum(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Compares v with each named value, ignoring case. Null, empty or unknown text falls through
     * to None, because None's own value is never tested.
     */
    public static RuleEnum parse(String v) {
        if (ShareDataRelation.getValue().equalsIgnoreCase(v)) {
            return ShareDataRelation;
        }
        if (ShareDataVariable.getValue().equalsIgnoreCase(v)) {
            return ShareDataVariable;
        }
        if(Formula.getValue().equalsIgnoreCase(v)){//公式
            return Formula;
        }
        if(Validator.getValue().equalsIgnoreCase(v)){//校验
            return Validator;
        }
        return None;
    }
}
