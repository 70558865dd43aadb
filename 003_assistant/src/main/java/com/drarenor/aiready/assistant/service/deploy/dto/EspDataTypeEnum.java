/*
 * Lists the data types a field can have, each with a lowercase text value, and maps incoming type
 * names back to a constant through a lenient parse.
 */
package com.drarenor.aiready.assistant.service.deploy.dto;

public enum EspDataTypeEnum {
    espNone(""),
    espString("string"),
    espNumeric("numeric"),
    espDate("date"),
    espBoolean("boolean"),
    espDatetime("datetime"),
    espTime("time"),
    ;

    private final String value;

    EspDataTypeEnum(String v) {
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
     * Matching ignores case, so "DateTime" gives espDatetime. Null or unknown text falls through
     * to espString, and espNone is never returned.
     */
    public static EspDataTypeEnum parse(String v) {
        if (espString.getValue().equalsIgnoreCase(v)) {
            return espString;
        }
        if (espNumeric.getValue().equalsIgnoreCase(v)) {
            return espNumeric;
        }
        if (espDate.getValue().equalsIgnoreCase(v)) {
            return espDate;
        }
        if (espBoolean.getValue().equalsIgnoreCase(v)) {
            return espBoolean;
        }
        if (espDatetime.getValue().equalsIgnoreCase(v)) {
            return espDatetime;
        }
        if (espTime.getValue().equalsIgnoreCase(v)) {
            return espTime;
        }
        return espString;
    }
}
